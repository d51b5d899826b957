/*
 * Loads a playlist file, expands the shared playlist from string-array resources, or saves it.
 * Each step is reported twice: as a status written to both an instance field and
 * SharedPreferences, and as a local broadcast. A load or expand hands its playlist to AudioService
 * and keeps it in the static sharedPlaylist, which EXPAND and SAVE then read. So one of those must
 * have run, or setSharedPlaylist must have been called, first. The current PlaylistFile and
 * PlaylistExpander live in volatile fields, so onStartCommand and onDestroy on the main thread can
 * cancel them while the worker runs.
 */
package com.Fendabex.familydevlive2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach a job that is already running.
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions are matched with equals, and only CANCEL is looked at in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.action.LOAD";
    /**
     * Names the file for LOAD, SAVE and the optional save after EXPAND, and is echoed in
     * broadcasts about that file.
     */
    private static final String EXTRA_FILENAME = "com.Fendabex.familydevlive2019.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so a value put as an int is ignored and the default applies.
     */
    private static final String EXTRA_MAX_AGE = "com.Fendabex.familydevlive2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.action.EXPAND";
    /**
     * Each names a string-array resource. The four arrays must have equal lengths, or the expand
     * fails.
     */
    private static final String EXTRA_FILES_RES_ID = "com.Fendabex.familydevlive2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Fendabex.familydevlive2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Fendabex.familydevlive2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Fendabex.familydevlive2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Fendabex.familydevlive2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.action.CANCEL";

    /**
     * Sent with EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the reason the load gave no playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Covers every failed or cancelled action. EXTRA_STATUS tells which, and filename and id are
     * attached only when known.
     */
    private static final String BROADCAST_ERROR = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.Fendabex.familydevlive2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Fendabex.familydevlive2019.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Null until onCreate, so broadcasts can only go out once the service has been created.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static final String SHARED_PREFS_NAME = "com.Fendabex.familydevlive2019.Audioplayer_1588933157_56c16808f3.PlaylistManager";
    /**
     * Holds a PlaylistStatus name. Unlike the status field, it is shared by every instance of the
     * service.
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Prefix shared by this service's preference file name and its keys.
     */
    public static String getKeyPrefix() { return SHARED_PREFS_NAME + "."; }

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Starts UNKNOWN for each new instance, while the stored preference still holds the last
     * status written before.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest LOAD or the saver of the latest save, and each one replaces
     * it.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Set by each EXPAND and kept afterwards, so later cancel checks still see it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set just before each loaded or expanded broadcast, so receivers read the new playlist
     * through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Plain static field, shared by every instance and by callers in the same process.
     */
    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    /**
     * Lets other code seed the playlist that EXPAND and SAVE read.
     */
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit component intent with no data URI, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. Only an intent without
        // this extra gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reads the stored status, so the answer is the last status any instance wrote, even after the
     * service is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * SAVING also covers the save that can follow an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Status is stored in preferences so other components can query it without a handle on the
     * service. valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A missing key, as before the first setStatus, gives UNKNOWN.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(SHARED_PREFS_KEY_STATUS))) {
            // The default here is never used, since the key is known to exist.
            String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    public PlaylistManager() {
        // Names the worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, either after CANCEL or because IntentService
     * stops itself once its queue is empty.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left alone. Only a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null)
                && (fileLoader.state == Playlist.PlaylistFile.State.PENDING || fileLoader.state == Playlist.PlaylistFile.State.RUNNING)) {
            fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // An expander still pending or running is cancelled, so addTracks stops before its next
        // track.
        if ((expander != null)
                && (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so readStatus shows LOADING for the whole read.
                setStatus(PlaylistStatus.LOADING);
                // A missing extra gives null, which is handled just below.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING and never reaches the file
                // loader.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Once CANCEL has been seen, every later LOAD in the same instance ends
                        // here, even after a successful read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The status is already FRESH, set inside loadPlaylist.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed or cancelled load.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads whatever the last load, expand or setSharedPlaylist left. With none, the
                // expand fails at once.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    // Kept so later error broadcasts still carry the source playlist's id.
                    String playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each ID must name a string-array resource. The default 0 makes
                    // getStringArray throw.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Used only for the optional save after expanding.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    // Checked before any resource is read, so a cancel that came first skips the
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The source id is attached so receivers know which playlist was not
                        // expanded.
                        broadcastError(null, playlist.id);
                    } else if (getResources() != null) {
                        // Stored in the field before any track is added, so that CANCEL and
                        // onDestroy can reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] filesArr = getResources().getStringArray(filesResID);
                        String[] titlesArr = getResources().getStringArray(titlesResID);
                        String[] descriptionsArr = getResources().getStringArray(descriptionsResID);
                        String[] trackTypesArr = getResources().getStringArray(trackTypesResID);
                        // The expanded playlist takes over the source's properties, settings,
                        // details and extras.
                        expander.properties = playlist.properties;
                        expander.settings = playlist.settings;
                        expander.details = playlist.details;
                        expander.extras = playlist.extras;
                        // build returns null when the arrays differ in length, which leads to
                        // ERROR_EXPANDING below.
                        expandedPlaylist = expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                    }
                    // Checked after build, so a cancel that arrives during addTracks wins over a
                    // finished result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService and receivers see the result.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Runs after the expanded broadcast, so status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // A failed save here still leaves the expanded playlist in place and
                            // already announced.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No shared playlist, so neither filename nor id is sent.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored before the null checks, so a rejected save passes through SAVING to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                // Saves whatever getSharedPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class still queues the CANCEL intent. onHandleIntent then does nothing with it.
        // The cancelled flag is never cleared in this class.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Marks whichever load or save fileLoader holds, even one already DONE. An
                // expander is cancelled whatever its state.
                if (fileLoader != null) fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled or failed, and is within maxAge.
     * Every other outcome returns null, and the status says which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        // A fresh loader per call, so a loader cancelled during an earlier job does not cancel
        // this one. The cancelled field still does, through onHandleIntent.
        fileLoader = new Playlist.PlaylistFile();
        try {
            // Taken before load, so time spent reading the file does not count toward the age.
            long currentTime = System.currentTimeMillis();
            // A cancel between creating the loader and this call makes load return at once.
            fileLoader.load(this, filename);
            // A cancelled or failed load returns null and leaves the status unchanged.
            if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFile.State.FAILED) {
                // With maxAge 86400000 and a timestamp 25 hours old, elapsed is 90000000, so
                // the playlist is STALE. A timestamp in the future gives a negative elapsed
                // and is also STALE. A maxAge of 0 or less accepts any age.
                long elapsedTime = currentTime - fileLoader.timestamp;
                if ((maxAge > 0) && ((elapsedTime < 0) || (elapsedTime > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    ret = null;
                } else {
                    // The new Playlist shares the loader's maps.
                    ret = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Published to AudioService here, before the caller checks for a cancel.
                    AudioService.playlistLoaded(ret);
                }
            } else ret = null;
        } catch (FileNotFoundException fnf) {
            // load throws FileNotFoundException from openFileInput, before anything is read.
            setStatus(PlaylistStatus.NOT_FOUND);
            ret = null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            ret = null;
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename each report ERROR_SAVING without
        // touching any file.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader so CANCEL can reach the saver. onDestroy skips it while SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            try {
                // Throws when the saver was cancelled before starting, so a CANCEL ends here as
                // ERROR_SAVING.
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is stored before the broadcast goes out.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts. The preference feeds readStatus for other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // A null playlist sends nothing and leaves sharedPlaylist alone.
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sendBroadcast so a receiver never sees the previous playlist.
            sharedPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Carries only the playlist id, with no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, as for a load.
            sharedPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Only the filename is attached. The saved playlist is the one passed to savePlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // If no preferences or editor come back, the status is kept only in the field.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

}
