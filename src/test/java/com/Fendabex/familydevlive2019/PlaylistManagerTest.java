/*
 * Drives PlaylistManager's onHandleIntent directly for load, expand, save and cancel jobs. It
 * checks the broadcasts sent, the shared playlist, the stored status and the saved file.
 * createManager clears old receivers, creates the service and records the five result actions. run
 * handles one job synchronously, delivers the broadcasts, turns each into its action's last word
 * plus any STATUS, and clears the list so every run sees only its own results. playlist builds a
 * one-track playlist with a genre property, so tests can check that properties and tracks survive
 * save, load and expand.
 */
package com.Fendabex.familydevlive2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts use a prefix different from EXTRA's, and all three must match the
     * strings PlaylistManager uses.
     */
    static final String ACTION = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.action.";
    static final String BROADCAST = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.broadcast.";
    static final String EXTRA = "com.Fendabex.familydevlive2019.PlaylistManager.extra.";

    private Application app;
    private PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void createManager() throws ReflectiveOperationException {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // Created but never started, so the tests call onHandleIntent and onStartCommand by hand.
        manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        broadcasts = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED",
                BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "ERROR");
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Talks");
        expander.properties.put("genre", "talk");
        // The four arrays are parallel: index 0 of each describes the one track.
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
    }

    /** Runs the job and gives each broadcast as its action's last word and its STATUS. */
    private List<String> run(Intent job) {
        manager.onHandleIntent(job);
        Host.idle();
        List<String> results = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // An ERROR broadcast with STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING", while
            // PLAYLIST_LOADED with no STATUS stays "PLAYLIST_LOADED".
            results.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return results;
    }

    private static Intent job(String action, String filename) {
        // Raw intents let tests send filenames and extras, such as an empty name or a max age,
        // that the create helpers do not take.
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistFile(playlist("job11")).save(app, "job11.json");

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(PlaylistManager.createLoadIntent(app, "job11.json")));

        Playlist loaded = PlaylistManager.getSharedPlaylist();
        assertEquals("job11", loaded.id);
        assertEquals("talk", loaded.properties.get("genre"));
        assertEquals("First", loaded.tracks.get(0).description);
        // Loading hands the very same object to AudioService, not a copy.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void stalePlaylistsAndMissingOrBadFilesAreNotLoaded() throws Exception {
        new Playlist.PlaylistFile(playlist("job11-stale")).save(app, "job11-stale.json");
        // Mode 0 is private; the file is left empty so it exists but cannot be parsed.
        app.openFileOutput("job11-bad.json", 0).close();
        // Makes the stale file at least 5 ms old, past the 1 ms max age given below.
        Thread.sleep(5);

        // The max age is put as a long.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(job("LOAD", "job11-stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(job("LOAD", "job11-missing.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING"), run(job("LOAD", "job11-bad.json")));
        // An empty filename is an ERROR with ERROR_LOADING, not a PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(job("LOAD", "")));
    }

    @Test
    public void expandAddsTheTracksOfTheResourcesAndSaves() {
        PlaylistManager.setSharedPlaylist(playlist("job12"));
        // Each extra carries the id of one of four parallel string-array resources, and
        // SAVE_AFTER_EXPANDING adds the save step.
        Intent expand = job("EXPAND", "job12.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);

        // Expanding is reported before saving, and both come from the one job.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));

        Playlist expanded = PlaylistManager.getSharedPlaylist();
        assertEquals("job12", expanded.id);
        assertEquals("talk", expanded.properties.get("genre"));
        // The count is checked against the titles array alone.
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles).length, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("job12.json").exists());
    }

    @Test
    public void saveWritesTheSharedPlaylist() throws Exception {
        PlaylistManager.setSharedPlaylist(playlist("job13"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(job("SAVE", "job13.json")));

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "job13.json");
        // Reads the file back through PlaylistFile.load and the Playlist constructor to prove the
        // id was written.
        assertEquals("job13", new Playlist(file, app).id);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(job("SAVE", "")));
    }

    @Test
    public void cancelStopsTheJobsAndTheStatusTellsOthers() {
        PlaylistManager.setSharedPlaylist(playlist("job14"));
        // CANCEL goes through onStartCommand, not onHandleIntent, so it takes effect before the
        // later jobs are handled.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(job("LOAD", "job14.json")));
        // The status is stored where readStatus can see it, so code outside the service can tell
        // that loading was cancelled.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        assertEquals("ERROR CANCELLED_EXPANDING", run(job("EXPAND", "job14.json")).get(0));
    }

    @Test
    public void playlistFileAndExpanderRules() throws Exception {
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile(playlist("rules"));
        // A CANCELLED state makes save throw IOException without creating the file.
        cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
        try {
            cancelled.save(app, "rules.json");
            // An AssertionError is not an IOException, so the catch below does not swallow it.
            throw new AssertionError("a cancelled save must throw");
        } catch (java.io.IOException expected) {
            assertFalse(app.getFileStreamPath("rules.json").exists());
        }

        // Two files but one title gives mismatched arrays, and build returns null instead of a
        // playlist.
        assertNull(new Playlist.PlaylistExpander("rules", "Rules")
                .addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[] {"", ""}, new String[] {"", ""}).build());
    }
}
