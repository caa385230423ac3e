/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the shared current playlist with tracks taken from string-array
 * resources, and saving it. Each step records a PlaylistStatus in a volatile field and also in
 * private shared preferences, so the static helpers such as getStatus and isLoading can be queried
 * from other components without a service instance. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. Successful loads and expansions also replace
 * the static currentPlaylist and notify AudioService. A CANCEL intent is handled at once in
 * onStartCommand on the main thread, which flags the loader and expander the worker thread is
 * using.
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
 * <p/>
 * Takes care of loading, expanding and saving playlists.
 */
public class Radio97566_PlaylistManager extends IntentService {
    /**
     * Every action string, and every broadcast action below, starts with getActionPrefix();
     * onHandleIntent dispatches on these actions, except CANCEL, which onStartCommand intercepts.
     */
    private static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.action.SAVE";

    /**
     * Extra keys use a shorter prefix without the Radio97566 segment, so they do not match
     * getActionPrefix; senders and receivers must use these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * STATUS holds a PlaylistStatus name and PLAYLIST_ID a playlist id; both are attached to
     * outgoing broadcasts rather than read from incoming intents.
     */
    private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.ERROR";

    /**
     * 86,400,000 ms is 24 hours; it applies only when a LOAD intent lacks the max-age extra,
     * because createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;
    private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and can be set or read through
     * setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE both act on whatever it holds at
     * that moment.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * the static query methods read the persisted copy in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by onStartCommand on the main thread and checked by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * These hold the most recently created loader and expander, so a cancel or onDestroy on the
     * main thread can stop work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio97566_PlaylistManager() {
        super("Radio97566_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97566_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from the file.
     *
     * @param filename the name of the file to load the playlist from
     * @param maxAge   the max age of the file
     * @return Playlist the loaded playlist if successfully loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // now is read before loading, so the age compares the file's timestamp with the
                // moment the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    //cancelled or stopped, nothing to return
                } else {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, so the status becomes STALE and null is returned. A
                    // negative age, from a timestamp later than now, is treated as stale too.
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less skips the age check entirely.
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // Only this branch yields a non-null playlist; cancelled, failed, stale,
                    // missing and unreadable files all return null, and the status tells them
                    // apart.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any context even when no
     * service instance exists; UNKNOWN is returned if nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, so a caller checking
     * either one sees an expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * Save the current playlist to the specified file.
     *
     * @param playlist the current playlist
     * @param filename the name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, reports ERROR_SAVING without touching any
        // file; the error broadcast carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a new loader stored in the shared field, so a CANCEL arriving
            // meanwhile marks this saving loader as cancelled.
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
     * Updates the in-memory field and the preferences together so both views agree; broadcasts
     * built afterwards read the field for their STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread moves on and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so setStatus must be called before this to
     * report the right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts are only sent from onHandleIntent, which runs after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is marked cancelled unless the status is
        // SAVING, which leaves an in-progress save to finish; an expander still adding tracks or
        // building is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isWriting() || loader.isReading())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING before the filename is checked, so even a bad request is
            // briefly visible as loading.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the max-age extra is missing, the age limit falls back to 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                //load the playlist
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals (the service flag, the loader or the
                    // expander) turns the outcome into CANCELLED_LOADING, even when a playlist was
                    // loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        //successfully loaded so broadcast playlist loaded
                        if (playlist != null) {
                            Intent loadSavedIntent;
                            if (playlist != null) {
                                loadSavedIntent = new Intent();
                                loadSavedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // the broadcast, so receivers calling getCurrentPlaylist already
                                // see it.
                                currentPlaylist = playlist;
                                loadSavedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadSavedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadSavedIntent);
                            }
                        } else {
                            //playlist could not be loaded
                            Intent loadSavedIntent = new Intent();
                            loadSavedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, which lets receivers tell why nothing
                            // was loaded.
                            loadSavedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadSavedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadSavedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared current playlist, so a LOAD must have succeeded,
                // or setCurrentPlaylist been called, beforehand; otherwise the request ends in
                // ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    // The id is kept before expansion so that error broadcasts name the playlist
                    // that was being expanded.
                    String cachedPlaylistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // passed to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveFile can be true with
                    // no name, and savePlaylist then reports ERROR_SAVING.
                    boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the request here, before
                    // any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); //expander has already been cancelled
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playlist metadata is copied onto the expander so the built
                                // playlist keeps it; the playlist's folder goes into the
                                // expander's path.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.location = playlist.location;
                                expander.path = playlist.folder;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // A cancel during addTracks or build flags the expander, and that takes
                    // priority over any playlist the build returned.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {

                            // AudioService is notified before currentPlaylist is replaced and
                            // before the broadcast is sent.
                            setStatus(PlaylistStatus.EXPANDED);

                            //notify AudioService that playlist has been expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent expandedPlaylistIntent = new Intent();
                                expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one, so a later SAVE
                                // writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedPlaylistIntent);
                            }

                            // Saving runs on the same worker thread right after the expanded
                            // broadcast; its own status change and SAVED or error broadcast
                            // follow.
                            if (saveFile) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, cachedPlaylistId);
                        }
                    } else {//expander.isCancelled()
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cachedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; it saves the shared current playlist, so
                // if none is set the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches the job the
        // worker thread is running now instead of waiting behind it. stopSelf asks for the service
        // to stop, which leads to onDestroy; super still queues the CANCEL intent, which matches
        // no branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
