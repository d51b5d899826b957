/*
 * Checks AudioCacheMap under Robolectric: least-recently-used eviction that skips persistent
 * items, merging that keeps existing entries, a write and read round trip through the app's files,
 * and per-URI file paths. Each test builds its own map. The second constructor argument is the
 * listener told of each dropped item as key, path and a deleted flag, or null when no test needs
 * it.
 */
package com.Fendabex.familydevlive2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Creates a real empty file in the app cache folder and returns its path, so the test can see
     * eviction delete it.
     */
    private static String file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        file.createNewFile();
        return file.getPath();
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedItemThatIsNotPersistent() throws IOException {
        final List<String> dropped = new ArrayList<>();
        // With limit 3, adding a fourth key must drop one item; 'kept' is persistent and 'used'
        // was read last, so 'unused' is the only candidate.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> dropped.add(key + " " + deleted));
        map.setPersistent("kept", true);
        map.setFilePath("kept", file("kept.mp3"));
        map.setFilePath("used", file("used.mp3"));
        String unused = file("unused.mp3");
        map.setFilePath("unused", unused);
        map.getItem("used");

        map.setItemState("new", CacheItem.State.QUEUED);

        // The listener hears the drop exactly once, with deleted true.
        assertEquals(Arrays.asList("unused true"), dropped);
        assertFalse(new File(unused).exists() || map.isTracked("unused"));
        assertTrue(map.isTracked("kept") && map.isTracked("used") && map.isTracked("new"));
    }

    @Test
    public void mergeAddsOnlyTheItemsNotTracked() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemState("both", CacheItem.State.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemState("both", CacheItem.State.ERROR);
        other.updateItem("other", 30, CacheItem.State.DOWNLOADING);

        // 'both' exists in both maps, so this map's DOWNLOADED wins over the other's ERROR, while
        // 'other' arrives with its state and progress.
        map.merge(other);

        assertEquals(CacheItem.State.DOWNLOADED, map.getItem("both").state);
        assertEquals(CacheItem.State.DOWNLOADING, map.getItem("other").state);
        assertEquals(30, map.getItem("other").progress);
    }

    @Test
    public void cacheFileKeepsEveryItemAndRejectsOtherContent() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.updateItem("http://127.0.0.1:9/a.mp3", 55, CacheItem.State.CANCELLED);
        map.setFilePath("http://127.0.0.1:9/a.mp3", map.createFilePath("http://127.0.0.1:9/a.mp3"));
        map.setPersistent("http://127.0.0.1:9/a.mp3", true);
        map.write(context, "round-trip");

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(context, "round-trip");

        CacheItem item = read.getItem("http://127.0.0.1:9/a.mp3");
        assertEquals(CacheItem.State.CANCELLED, item.state);
        assertEquals(55, item.progress);
        assertEquals(map.getFilePath("http://127.0.0.1:9/a.mp3"), item.filePath);
        assertTrue(item.persistent);
        // An empty private file in the same files area must fail to read with an IOException;
        // FileNotFoundException is rethrown so a missing file can't pass as rejected content.
        context.openFileOutput("not-a-cache", 0).close();
        try {
            read.read(context, "not-a-cache");
            throw new AssertionError("content that is not a cache file must not load");
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException expected) {
        }
    }

    @Test
    public void filePathsAreInTheCacheFolderAndDifferPerUri() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.createFilePath("http://127.0.0.1:9/one/track.mp3");
        String second = map.createFilePath("http://127.0.0.1:9/two/track.mp3");

        // Two URIs ending in the same name still get distinct paths, each inside getDirectory()
        // and keeping that name.
        assertTrue(first.startsWith(map.getDirectory() + File.separator) && first.endsWith("track.mp3"));
        assertFalse(first.equals(second));
    }
}
