/*
 * Static helpers the Robolectric tests share: clearing the LocalBroadcastManager singleton,
 * recording its broadcasts, draining the main looper once or until a condition holds, running
 * started IntentServices, and serving canned HTTP responses. One HttpServer on a free loopback
 * port is created by the first serve call and shared by all later ones, each adding a context for
 * its path. Tests call reset before record, because record registers on whatever instance
 * getInstance returns.
 */
package com.Fendabex.familydevlive2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Robolectric's part as the Android host, and an audio server on 127.0.0.1. */
final class Host {

    /**
     * Never stopped, so contexts pile up for the life of the JVM and each served path must be
     * unique, as createContext rejects a path already registered.
     */
    private static HttpServer server;

    /** Runs each service that was started, as Android would, and delivers the local broadcasts after it. */
    static void runStartedServices() throws ClassNotFoundException {
        idle();
        // Idling after each service delivers its broadcasts and queues any service it started, so
        // chains run in order until getNextStartedService returns null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            // The component class is loaded by name and must extend IntentService, else asSubclass
            // throws ClassCastException.
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        }
    }

    /** Drops the receivers of earlier tests: LocalBroadcastManager is a singleton, and a sandbox outlives a test. */
    static void reset() throws ReflectiveOperationException {
        // Nulling the private static instance makes the next getInstance build a manager with no
        // receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that runs on another thread. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about 5 seconds; on timeout it returns quietly, so callers
        // must assert the condition themselves.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Records the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent with no categories still matches a filter that lists one, so this does not
        // exclude plain broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is the one returned to the caller, so tests read it and clear it
                // between steps.
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /** Serves the body at the path, and gives its URL. */
    static String serve(String path, final int status, final String contentType, final byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // HttpServer treats a length of 0 as chunked, so an empty body is sent chunked rather
            // than with Content-Length 0.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Synchronized so two first calls cannot both create a server.
     */
    static synchronized String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, and a backlog of 0 takes the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
