/*
 * Runs playlist jobs (load, expand and save) one at a time on the IntentService worker thread,
 * choosing the job from the intent's action string. Each job records its progress through
 * setStatus, which keeps the status both in a field and in private shared preferences, so the
 * static helpers can query it without a reference to the service. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist becomes the process-wide current playlist, which later expand and save jobs read. A
 * cancel intent reaches onStartCommand on the main thread and flags the running loader or
 * expander, and the worker checks those flags after the work returns.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galravik.unitedkingdomradio.Playlist.PlaylistExpander;
import com.galravik.unitedkingdomradio.Playlist.PlaylistLoader;
import com.galravik.unitedkingdomradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Because this is an IntentService, every queued intent reaches onHandleIntent on one worker
 * thread in arrival order, while onCreate, onStartCommand and onDestroy run on the main thread.
 */
public class Radio97599_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; the load and expand jobs replace it only when they succeed.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so any later load or expand job on
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio97599_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio97599_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        // An explicit intent for this service; the max age of 0 turns off the staleness test in
        // loadPlaylist, so a successfully read playlist is accepted however old it is.
        intent = new Intent(ACTION_LOAD, null, context, Radio97599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must be set before any job
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread. It flags a loader that is still reading or writing, unless a save
     * is under way, and cancels an expander that is still adding tracks or building, so that the
     * worker's checks after the job see the cancellation.
     */
    @Override
    public void onDestroy() {
        // Don't try to abort saving the playlist
        if ((status != PlaylistStatus.SAVING)
                && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole job, including
                // the file read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets DEFAULT_MAX_AGE; createLoadIntent always sets
                // 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns null for anything except a fresh playlist, and sets STALE, NOT_FOUND,
                // FRESH or ERROR_LOADING along the way.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Ensure that no other calls changed loading status to abort.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Checked even when a playlist came back, so a cancel that arrives after a
                    // successful read still discards the result and leaves the current playlist
                    // untouched.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared current playlist is set before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    // Send notification that failed to load playlist
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the loader reported failure without throwing.
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(responseIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Radio97599_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = currentPlaylist.id;
                // Each of these four ids must name a string-array resource, because getStringArray
                // is called on every one of them; the default 0 is not a resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename extra is null, which passes this test; the save flag is then
                // honoured, and savePlaylist rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }
                Playlist newPlaylist = null;
                // On this path a cancel is noticed before any expanding work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the current playlist's id and name, and is given its
                        // creator, info, annotation, location and folder before the tracks are
                        // added.
                        expander = new PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.creator = currentPlaylist.creator;
                            expander.info = currentPlaylist.info;
                            expander.annotation = currentPlaylist.annotation;
                            expander.location = currentPlaylist.location;
                            expander.path = currentPlaylist.folder;
                            // Runs on the worker thread, and expander.cancel() from onStartCommand
                            // or onDestroy can interrupt it; the isCancelled test below detects
                            // that.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // If user decided to abort
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                // AudioService learns of the new playlist before it replaces the shared current
                // playlist and before the expanded broadcast goes out.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio97599_PlaylistManager.currentPlaylist = newPlaylist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(responseIntent);
                    }
                    // Saving runs inside the same job after the expanded broadcast, so the stored
                    // status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; if there is none, or no filename was given,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Can't stop an intent service directly -> have to use onStartCommand.
                // This will happen on calling thread.
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent is sent, even while an earlier job is still
     * running on the worker. That makes it the route by which a cancel reaches a job in progress.
     * The cancel intent is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After the service stops, onDestroy repeats the cancellation for any loader or
            // expander still working.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is stored in the field before loading, so a cancel on the main thread can flag it
     * in the middle of a read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // job.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long age = now - loader.timestamp;
                // A timestamp in the future, or one older than maxAge, counts as stale. For
                // example, maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an age
                // of 90,000,000, which is over the limit, so STALE is set and null is returned.
                // With maxAge 0 this branch is never taken.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    Playlist loaded = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                    return loaded;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Every call reports an outcome: either SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast when the playlist or filename is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field where onDestroy sees it; onDestroy leaves it running because the
            // status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // ==========================================================================================
    // Static methods

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so callers need no service
     * reference and see the last value any instance wrote. A missing key gives UNKNOWN, while a
     * stored string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings = contextWrapper
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus
                        .valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Call to prefix actions if using one LocalBroadcastManager for multiple components
    public static String getActionPrefix() {
        // Every action and notification name starts with this prefix; the EXTRA_ keys use a
        // separate literal prefix.
        return "com.galravik.unitedkingdomradio.Radio97599.PlaylistManager.";
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the job takes its next step.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(NOTIFICATION_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * Receivers always get the current status name, but get the filename or playlist id only when
     * the caller passes one, so they must cope with either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(NOTIFICATION_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(responseIntent);
    }

    // ==========================================================================================
    // Constants

    // Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Parameters (or broadcast keys)
    public static final String EXTRA_STATUS =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
    // Maximum playlist age used when the load intent does not give one
    public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Notifications
    public static final String NOTIFICATION_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String NOTIFICATION_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String NOTIFICATION_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String NOTIFICATION_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    public static final String NOTIFICATION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Shared preferences
    private static final String SHARED_PREFERENCES_NAME =
            "com.galravik.unitedkingdomradio.Radio97599.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

}
