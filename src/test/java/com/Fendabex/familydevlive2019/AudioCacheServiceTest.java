/*
 * Drives AudioCacheService end to end under Robolectric: downloads handed to FileDownloader,
 * already-cached and failing downloads, cancellation, deletes, saving and loading cache files
 * through AudioCacheSaver and AudioCacheLoader, eviction and the bound AudioCacheApi. Each test
 * starts a fresh service, then sends it action intents through onStartCommand and calls
 * Host.runStartedServices or Host.idle before asserting. Host.serve supplies the HTTP responses
 * and Host.record the list of broadcasts the tests inspect. Results are checked through broadcast
 * extras, the service's cache items, files on disk and cache maps read back from the app's files.
 */
package com.Fendabex.familydevlive2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the service's command actions, its outgoing broadcast actions and extra keys;
     * tests append suffixes such as DOWNLOAD or STATUS_CHANGE, so these must match the service's
     * own names.
     */
    static final String ACTION = "com.Fendabex.familydevlive2019.AudioCache.action.";
    static final String BROADCAST = "com.Fendabex.familydevlive2019.AudioCache.broadcast.";
    static final String EXTRA = "com.Fendabex.familydevlive2019.extra.";
    /**
     * Shared body for served downloads and pre-cached files; it is refilled before each test so a
     * file read back can be compared to it byte for byte.
     */
    static final byte[] AUDIO = new byte[20000];

    private Application app;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void startService() throws ReflectiveOperationException {
        Host.reset();
        Arrays.fill(AUDIO, (byte) 7);
        app = RuntimeEnvironment.getApplication();
        // The service is created and given START with start id 1, so tests can then call its
        // methods directly.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1).get();
        // The seven broadcast actions the assertions look at; received filters this list by
        // action.
        broadcasts = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    private void start(Intent intent) {
        // Delivers a command straight to the running service with flags 0 and start id 2,
        // bypassing the application's startService.
        service.onStartCommand(intent, 0, 2);
    }

    /**
     * The URL in FROM_URI is the key the item is tracked under in the cache map.
     */
    private static Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /** What the recorded broadcasts of one action name: the STATUS, FROM_URI, FILE or FILENAME. */
    private List<String> received(String action) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                // Only the first extra present, in this order, is taken, so a broadcast carrying
                // both STATUS and FROM_URI yields its STATUS.
                for (String extra : new String[] {"STATUS", "FROM_URI", "FILE", "FILENAME"}) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        values.add(intent.getStringExtra(EXTRA + extra));
                        break;
                    }
                }
            }
        }
        return values;
    }

    private static File cachedFile(String name) throws Exception {
        // Missing parent folders are created, so nested names such as job4-folder/inside.mp3 work.
        File file = new File(AudioCacheMap.EMPTY_MAP.getDirectory(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(AUDIO);
        }
        return file;
    }

    /** A cache file that records the key as downloaded. */
    private void writeCacheFile(String name, String key) throws Exception {
        // A separate map is written, so the service's own map knows nothing of the key until the
        // file is loaded.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemState(key, CacheItem.State.DOWNLOADED);
        map.write(app, name);
    }

    private static AudioCacheMap readCacheFile(String name) throws Exception {
        // Limit 100 is far above what these files hold, so no item read back is dropped.
        AudioCacheMap map = new AudioCacheMap(100, null);
        map.read(RuntimeEnvironment.getApplication(), name);
        return map;
    }

    @Test
    public void downloadFetchesTheAudioShowsProgressAndSavesTheMap() throws Exception {
        // Returns the URL at which the given status, content type and body will be served.
        String url = Host.serve("/job1.mp3", 200, "audio/mpeg", AUDIO);
        // Selecting job1 first makes the finished download land in that cache file, checked at the
        // end via SAVED and readCacheFile.
        service.selectCacheMap("job1", false);
        Host.runStartedServices();
        final List<Integer> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("com.Fendabex.familydevlive2019.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast samples the download notification's progress at that moment, so
        // the last sample shows the notification reached the full byte count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // With AUTOPLAY set, this intent must be sent once the download finishes; it is checked as
        // the app's first broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        start(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Host.runStartedServices();

        // A successful download reports QUEUED, DOWNLOADING, DOWNLOADED in that order, marks the
        // item persistent and leaves the foreground.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE"));
        assertEquals(Arrays.asList(url), received("DOWNLOADED"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(service.getCacheItem(url).persistent);
        assertEquals(AUDIO.length, (int) progress.get(progress.size() - 1));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList("job1"), received("SAVED"));
        assertEquals(CacheItem.State.DOWNLOADED, readCacheFile("job1").getItem(url).state);
    }

    @Test
    public void downloadOfACachedFileIsAlreadyInCache() throws Exception {
        String url = "http://127.0.0.1:9/job2.mp3";
        // A file already on disk for the URL short-circuits the download: the item becomes READY,
        // ALREADY_IN_CACHE is sent and no downloader is started.
        service.cacheMap.setFilePath(url, cachedFile("job2.mp3").getPath());

        start(download(url));

        Host.idle();
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
        assertEquals(Arrays.asList(url), received("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrorsWithTheirMessage() throws Exception {
        // A 404 and an HTML page served with 200 both count as failures; each ERROR carries a
        // nonempty message and the page's file must not remain.
        String missing = Host.serve("/job3-missing.mp3", 404, "text/plain", new byte[0]);
        String page = Host.serve("/job3-page.mp3", 200, "text/html; charset=utf-8", new byte[10]);

        start(download(missing));
        start(download(page));
        Host.runStartedServices();

        assertEquals(CacheItem.State.ERROR, service.getCacheItem(missing).state);
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(page).state);
        assertEquals(Arrays.asList(missing, page), received("ERROR"));
        for (Intent error : broadcasts) {
            if (error.getAction().equals(BROADCAST + "ERROR")) {
                assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            }
        }
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        final CountDownLatch stopped = new CountDownLatch(1);
        // The handler sends 100 bytes and then blocks on the latch, holding the transfer open
        // until the downloader has been destroyed.
        String url = Host.serve("/job3-slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 100);
            out.flush();
            try {
                stopped.await();
                out.write(AUDIO, 100, AUDIO.length - 100);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        start(download(url));
        // The queued download request is taken and run by hand on a worker thread, so the test can
        // destroy the downloader mid-transfer.
        Intent request = shadowOf(app).getNextStartedService();
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        final File file = new File(service.getFilePath(url));
        // Waiting for bytes on disk proves the transfer had started before it is stopped.
        Host.waitUntil(() -> file.length() > 0);

        // Destroying first and only then releasing the server makes the rest of the body arrive
        // after the stop; join waits for onHandleIntent to return.
        downloader.destroy();
        stopped.countDown();
        worker.join();
        Host.idle();

        // The stop ends as CANCELLED and the partial file is removed.
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(url).state);
        assertFalse(file.exists());
    }

    @Test
    public void noDownloadWithoutANetwork() {
        // With no active network queueDownload refuses at once and still leaves the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload("http://127.0.0.1:9/job3.mp3", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = "http://127.0.0.1:9/job4.mp3";
        final File file = cachedFile("job4.mp3");
        service.cacheMap.setFilePath(url, file.getPath());
        service.setPersistent(url, true);
        // The network is off, showing that a delete needs none.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // DELETE completes in the background, so the test waits for DELETED; the item then returns
        // to READY and loses its persistent flag.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        Host.waitUntil(() -> !received("DELETED").isEmpty());

        assertFalse(file.exists());
        assertEquals(Arrays.asList(url), received("DELETED"));
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).persistent);
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnErrorMessage() throws Exception {
        String url = "http://127.0.0.1:9/job4-folder";
        File folder = cachedFile("job4-folder/inside.mp3").getParentFile(); // a folder with a file in it won't delete
        service.cacheMap.setFilePath(url, folder.getPath());

        // deleteAudio accepts the request even though the delete later fails; the failure arrives
        // as an ERROR whose message is unable_to_delete_file formatted with the path.
        assertTrue(service.deleteAudio(url));
        Host.waitUntil(() -> !received("ERROR").isEmpty());

        String message = broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), message);
        assertTrue(folder.exists());
    }

    @Test
    public void saveCacheWritesTheFileOnlyIfChangedWhenAsked() throws Exception {
        service.selectCacheMap("job5", false);
        Host.runStartedServices();
        // A change after selecting, so the first SAVE_CACHE has something new to write.
        service.setItemState("http://127.0.0.1:9/job5.mp3", CacheItem.State.QUEUED);

        start(new Intent(ACTION + "SAVE_CACHE"));
        Host.runStartedServices();
        assertEquals(Arrays.asList("job5"), received("SAVED"));
        assertTrue(readCacheFile("job5").isTracked("http://127.0.0.1:9/job5.mp3"));

        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Right after a save, ONLY_IF_CHANGED finds nothing new and starts no saver.
        assertNull(shadowOf(app).getNextStartedService());

        // A change made before the running save reports is saved by the next ONLY_IF_CHANGED.
        start(new Intent(ACTION + "SAVE_CACHE"));
        Intent save = shadowOf(app).getNextStartedService();
        // The saver is run by hand, so the next change can be made after it wrote but before its
        // result reaches the service.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The pause puts the change clearly after the save ran.
        Thread.sleep(5);
        service.setItemState("http://127.0.0.1:9/job5-later.mp3", CacheItem.State.QUEUED);
        Host.runStartedServices();
        // Since the change followed the running save, ONLY_IF_CHANGED still saves, and the later
        // key reaches the file.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.runStartedServices();
        assertTrue(readCacheFile("job5").isTracked("http://127.0.0.1:9/job5-later.mp3"));
    }

    @Test
    public void selectedCacheFileIsLoadedAndMergedWithWhatWasGathered() throws Exception {
        writeCacheFile("job6", "http://127.0.0.1:9/job6-saved.mp3");

        // Items gathered before the load finishes, such as job6-new, survive alongside those read
        // from the file, and LOADED names the file.
        service.selectCacheMap("job6", false);
        service.setItemState("http://127.0.0.1:9/job6-new.mp3", CacheItem.State.QUEUED);
        Host.runStartedServices();

        assertEquals(Arrays.asList("job6"), received("LOADED"));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem("http://127.0.0.1:9/job6-saved.mp3").state);
        assertTrue(service.isTracked("http://127.0.0.1:9/job6-new.mp3"));
    }

    @Test
    public void loadCacheWaitsForARunningSaveAndReportsAMissingFile() throws Exception {
        service.selectCacheMap("job6-current", false);
        Host.runStartedServices();
        broadcasts.clear();

        start(new Intent(ACTION + "SAVE_CACHE"));
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "job6-missing"));
        Intent save = shadowOf(app).getNextStartedService();
        // A LOAD_CACHE issued while a SAVE_CACHE is pending starts nothing yet: only the saver is
        // queued.
        assertNull(shadowOf(app).peekNextStartedService()); // the load waits for the save
        // Finishing the save releases the waiting load, which finds no file.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        Host.runStartedServices();

        assertEquals(Arrays.asList("job6-current"), received("SAVED"));
        // The missing file is reported by a single ERROR rather than LOADED.
        assertEquals(Arrays.asList(""), received("ERROR"));
    }

    @Test
    public void olderCacheFileIsMergedAndDeleted() throws Exception {
        writeCacheFile("job7-old", "http://127.0.0.1:9/job7-old.mp3");
        service.selectCacheMap("job7", false);
        service.setItemState("http://127.0.0.1:9/job7.mp3", CacheItem.State.QUEUED);

        // The loader started directly with MERGE_AND_DELETE merges job7-old's items into the
        // selected job7 map and removes the old file later, hence the wait.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "job7-old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.runStartedServices();
        final File olderFile = app.getFileStreamPath("job7-old");
        Host.waitUntil(() -> !olderFile.exists());

        assertTrue(received("LOADED").contains("job7-old"));
        assertTrue(service.isTracked("http://127.0.0.1:9/job7-old.mp3"));
        assertTrue(service.isTracked("http://127.0.0.1:9/job7.mp3"));
        // The map registered under job7 holds the merged key too, not only the service's current
        // view.
        assertTrue(AudioCacheService.getCacheMap("job7").isTracked("http://127.0.0.1:9/job7-old.mp3"));
        assertFalse(olderFile.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = Host.serve("/job8.mp3", 200, "audio/mpeg", AUDIO);
        // The download is queued while job8-a is selected and the selection moves on before it
        // runs; the result must still go to job8-a's file and not the new map.
        service.selectCacheMap("job8-a", false);
        start(download(url));
        service.selectCacheMap("job8-b", false);

        Host.runStartedServices();

        assertEquals(Arrays.asList(url), received("DOWNLOADED"));
        AudioCacheMap recorded = readCacheFile("job8-a");
        assertEquals(CacheItem.State.DOWNLOADED, recorded.getItem(url).state);
        assertTrue(recorded.getItem(url).persistent);
        assertFalse(service.isTracked(url));
    }

    @Test
    public void itemsPastTheMapSizeAreDroppedWithTheirFiles() throws Exception {
        AudioCacheMap small = new AudioCacheMap(1, null);
        // Registering a limit-1 map under job9 makes selectCacheMap use it, so a second item
        // evicts the first.
        AudioCacheService.registerCacheMap("job9", small);
        service.selectCacheMap("job9", false);
        File file = cachedFile("job9.mp3");
        small.setFilePath("http://127.0.0.1:9/job9.mp3", file.getPath());

        service.setItemState("http://127.0.0.1:9/job9-next.mp3", CacheItem.State.QUEUED);
        Host.idle();

        // Eviction deletes the file and announces it with DELETED under the evicted URL.
        assertEquals(Arrays.asList("http://127.0.0.1:9/job9.mp3"), received("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isTracked("http://127.0.0.1:9/job9.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndSetsItemsAndHearsStatusChanges() {
        // onBind returns a ServiceBinder holding the API; the cast is unchecked because of its
        // generic type.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        // The listener is called once per state change, with key and new state, for both
        // updateItem and setItemState.
        api.setStatusListener((key, state) -> heard.add(key + " " + state));

        api.updateItem("http://127.0.0.1:9/job10.mp3", 40, CacheItem.State.DOWNLOADING);
        api.setItemState("http://127.0.0.1:9/job10.mp3", CacheItem.State.ERROR);

        assertEquals(Arrays.asList("http://127.0.0.1:9/job10.mp3 DOWNLOADING", "http://127.0.0.1:9/job10.mp3 ERROR"), heard);
        assertEquals(40, api.getCacheItem("http://127.0.0.1:9/job10.mp3").progress);
        assertTrue(api.isTracked("http://127.0.0.1:9/job10.mp3"));
    }
}
