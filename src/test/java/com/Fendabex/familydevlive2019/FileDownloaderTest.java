/*
 * Runs FileDownloader's intent handler directly and checks the single local broadcast it sends
 * back. An existing target gives DOWNLOADED, and an unreachable server or a short transfer gives
 * ERROR with no file left behind. The before-method clears LocalBroadcastManager, records the
 * three result actions and deletes the target in the app cache. download then builds the request,
 * handles it synchronously, delivers the broadcasts and asserts that exactly one arrived, echoing
 * the source URL.
 */
package com.Fendabex.familydevlive2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The test builds action and extra names by appending to these prefixes, so they must match
     * the strings FileDownloader uses.
     */
    static final String BROADCAST = "com.Fendabex.familydevlive2019.FileDownloader.broadcast.";
    static final String EXTRA = "com.Fendabex.familydevlive2019.extra.";

    private List<Intent> results;
    private File target;

    @Before
    public void record() throws ReflectiveOperationException {
        // Reset comes first so the recorder registers on a fresh manager and not one still holding
        // receivers from earlier tests.
        Host.reset();
        results = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.mp3");
        // Each test starts with no target, since an existing file changes the outcome.
        target.delete();
    }

    private Intent download(String url) {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", target.getPath());
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        // Local broadcasts are delivered on the main looper, so results stay empty until it is
        // idled.
        Host.idle();
        assertEquals(1, results.size());
        assertEquals(url, results.get(0).getStringExtra(EXTRA + "FROM_URI"));
        return results.get(0);
    }

    @Test
    public void anExistingFileIsNotFetchedAgain() throws Exception {
        target.createNewFile();
        // The URL cannot be fetched, so DOWNLOADED can only come from finding the file already
        // there.
        assertEquals(BROADCAST + "DOWNLOADED", download("http://127.0.0.1:9/unreachable.mp3").getAction());
    }

    @Test
    public void anUnreachableServerIsAnError() {
        Intent error = download("http://127.0.0.1:9/unreachable.mp3");
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
        assertFalse(target.exists());
    }

    @Test
    public void aBrokenTransferLeavesNoPartialFile() throws Exception {
        String url = Host.serve("/short.mp3", exchange -> {
            // Declares a Content-Length of 50000, so the client expects far more bytes than it
            // gets.
            exchange.sendResponseHeaders(200, 50000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[100]);
            out.flush();
            exchange.close(); // 100 of the 50000 bytes promised
        });
        assertEquals(BROADCAST + "ERROR", download(url).getAction());
        // The partial 100 bytes must have been removed after the error.
        assertFalse(target.exists());
    }
}
