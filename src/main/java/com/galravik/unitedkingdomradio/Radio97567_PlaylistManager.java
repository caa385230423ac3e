/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in a field and in
 * private shared preferences, so the static query helpers can read it from outside the service. A
 * loaded or expanded playlist goes into a static field, and the expand and save requests work on
 * whatever that field holds, so one of the first two must succeed before the others do anything
 * useful. Cancel intents are seen in onStartCommand, which flips volatile flags that the worker
 * reads after each step.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97567_PlaylistManager extends IntentService {
    /**
     * Preferences file holding a single key, the status enum name as a string, written by
     * putStatus and read by getStoredStatus.
     */
    private final static String SHARED_PREFERENCES_NAME =
            "com.galravik.unitedkingdomradio.Radio97567.PlaylistManager";
    private final static String SHARED_PREFERENCES_STATUS_NAME = "STATUS";

    /**
     * Action and broadcast names use this prefix. Because it is a compile-time constant,
     * getActionPrefix() already returns it while the static fields below are being initialized.
     */
    private final static String ACTION_PREFIX =
            "com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.";

    // Extras use a prefix without the "Radio97567" part
    private final static String EXTRA_PREFIX =
            "com.galravik.unitedkingdomradio.PlaylistManager.";

    /**
     * Intent actions handled by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts
     * on.
     */
    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The four resource IDs name string arrays that the expand request reads. Each defaults to 0
     * when the extra is missing.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A value of zero or less accepts a stored playlist of any age. A load intent without this
     * extra is limited to one day (86400000 ms).
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() in error and not-loaded broadcasts.
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so they reach receivers in this
     * process only.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";


    public final static String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance within the process. Receivers of the loaded
     * and expanded broadcasts read it through getLoadedPlaylist.
     */
    static private Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change or inspect
     * these objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * broadcastError reads this field, so each error path calls setStatus before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent on the main thread and polled by the worker between steps.
     */
    private volatile boolean cancelled = false;


    public Radio97567_PlaylistManager() {
        super("Radio97567_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String storageFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, storageFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load was cancelled, failed, was stale, or the file was missing or
     * unreadable. On cancel or failure no status is written, so the caller's LOADING stays in
     * place. Example: with maxAgeMillis 86400000 and a timestamp taken 90000000 ms before now, age
     * exceeds the limit and the result is STALE. A timestamp later than now gives a negative age,
     * which also counts as STALE unless maxAgeMillis is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                // Taken before loading, so the time the read takes does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() ||
                        loader.hasFailed()) {
                    // Loading was cancelled or failed; nothing to return
                    ;
                } else {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 ||
                            (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;

                        // AudioService is told before the caller stores the playlist in the static
                        // field.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                newStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // Still null only when the loader reported cancellation or failure.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. The stored string must match an enum
     * constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(SHARED_PREFERENCES_STATUS_NAME)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(SHARED_PREFERENCES_STATUS_NAME,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Keeps the field and the stored copy together, so the static helpers see the same status as
     * this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(SHARED_PREFERENCES_STATUS_NAME, newStatus);
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING without writing.
     * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and the loader field is
     * replaced so onDestroy and cancel act on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Tells receivers which file was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * commit() writes synchronously, which is acceptable here because every caller runs on the
     * worker thread. Its boolean result is not checked.
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when they are non-null, so receivers must
     * treat both as optional.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The helpers below read the stored status, not a live instance, so they show the last status
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (storedStatus == PlaylistStatus.LOADING ||
                storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (storedStatus == PlaylistStatus.SAVING ||
                storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set up before any intent is
        // handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Other reads or writes are marked cancelled, and
        // the expander is cancelled only while it is still adding tracks or building.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isWriting() ||
                        loader.isReading())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (
                expander.isAddingTracks() ||
                        expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the extras are checked, so outside callers see the load
                // as in progress from the start.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation is checked only after the load returns, so a cancel that
                    // arrives mid-load still throws away the result.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast is sent, so
                                // receivers can read the new playlist straight away.
                                setLoadedPlaylist(playlist);
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        } else {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported failure.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already in the static field. Without one, playlist
                // stays null and the request ends in ERROR_EXPANDING with a null ID.
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;

                Playlist playlist = null;
                boolean doSave = false;
                Playlist loadedPlaylist = getLoadedPlaylist();
                String playlistID = null;
                if (loadedPlaylist != null) {
                    playlistID = loadedPlaylist.id;
                    filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this check, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    doSave = (!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion starts ends the request here, without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander =
                                        new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null) {
                                    // All four IDs must name string-array resources, because
                                    // getStringArray throws Resources.NotFoundException otherwise.
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    // Copies metadata from the loaded playlist so the expanded one
                                    // keeps its ID, name, creator and location.
                                    expander.creator = loadedPlaylist.creator;
                                    expander.info = loadedPlaylist.info;
                                    expander.annotation = loadedPlaylist.annotation;
                                    expander.location = loadedPlaylist.location;
                                    expander.path = loadedPlaylist.folder;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }

                // Cancellation is checked only after build() returns, so a partial result is
                // discarded.
                if (loadedPlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistID);
                } else {
                    if (playlist != null) {
                        // EXPANDED is stored before the playlist is handed on and before any save
                        // changes the status to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. The
                        // static field is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // Saving happens only after the expanded playlist has replaced the static
                        // one, so it writes the expanded version.
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds. With no playlist loaded, savePlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel is acted on here because onStartCommand runs straight away on the main thread,
        // while onHandleIntent would only reach the cancel intent after the current request
        // finishes. The intent still goes to super, which queues it, and it later reaches the
        // empty cancel branch in onHandleIntent.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop. The flags set above let the running request see the
            // cancellation when it checks them.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
