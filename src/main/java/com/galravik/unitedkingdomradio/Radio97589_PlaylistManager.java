/*
 * An IntentService loads, expands and saves one playlist on its worker thread. It tracks progress
 * as a PlaylistStatus, kept both in a field and in private SharedPreferences, so other components
 * can poll it through the static status helpers. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved or error) that carry the status name plus a filename or playlist id. A
 * successful load or expand stores its playlist in a static field; a later EXPAND request reads
 * that field as its base and SAVE writes it out. A CANCEL intent is acted on in onStartCommand, on
 * the main thread, so it can stop a loader or expander that the worker is still running.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97589_PlaylistManager extends IntentService {
    /**
     * Private preferences file that holds only the persisted status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97589.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX =
            "com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
            "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";

    private static final String BC_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BC_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Default age limit for a LOAD intent that has no age extra: 24 × 60 × 60 × 1000 = 86,400,000
     * ms.
     */
    private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Static, so it outlives a single service instance: set by a successful LOAD or EXPAND (or
     * setCurrentPlaylist), read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; it is never reset, so any LOAD or EXPAND this instance handles
     * afterwards reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN for each new instance, while the persisted copy keeps the last value from
     * earlier runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    static Intent buildLoadIntent(Context context, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, context,
                Radio97589_PlaylistManager.class);
        load_intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted as fresh.
        load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return load_intent;
    }

    /**
     * @return the loaded playlist, or null if it is stale, missing, unreadable or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
        // cancelled while it is reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so time spent opening the file does not count
                // toward the age.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled or failed load no status is set here, so the status stays as the
                // caller left it (LOADING) and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: limit 86,400,000 and a file saved 25 hours earlier gives an age of
                    // 90,000,000, which exceeds the limit, so the result is STALE and null; a
                    // saved timestamp later than now gives a negative age and is also STALE.
                    long ageMillis = timestamp - loader.timestamp;
                    if (maxAgeMillis <= 0 || 0 <= ageMillis && ageMillis <= maxAgeMillis) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the caller sends
                        // BC_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any context without a reference to the running
     * service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio97589_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio97589_PlaylistManager() {
        super("Radio97589_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left to finish writing; otherwise a loader
        // that is still reading or writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isWriting() || loader.isReading())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is adding tracks or building.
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
                // LOADING is persisted first so pollers see it during the whole read, including
                // the empty-filename error path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over any result: the
                    // flag, the loader's state, or an expander cancelled earlier in this instance
                    // all lead to CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BC_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BC_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the cause from the status name: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base is the last loaded or expanded playlist; it is null when nothing has
                // been loaded or set.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured up front so the cancel and error broadcasts below can
                    // name the playlist even when no expanded playlist is built.
                    String playlistId = original.id;
                    // Each id defaults to 0, so callers must supply all four array resource ids
                    // for getStringArray to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null filename passes this test and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist;
                    // This early check skips building entirely when a CANCEL arrived before this
                    // intent was handled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the base's id and name, and the lines below
                            // copy its other metadata, so the expanded playlist keeps the
                            // original's identity; the field lets a CANCEL stop it mid-build.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = original.creator;
                                expander.info = original.info;
                                expander.annotation = original.annotation;
                                expander.location = original.location;
                                expander.path = original.folder;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A second cancel check covers a CANCEL that arrived during the build; the
                    // status test stops a second error broadcast when the early check has already
                    // sent one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the static field is replaced and the
                            // expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(BC_PLAYLIST_EXPANDED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on this worker thread straight away, so the status
                                // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static current playlist; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename are all rejected before any
        // loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing; it is stored in the field so
            // onDestroy can see that a save is in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                // The status is set before broadcastError because the error intent carries
                // status.name().
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this code acts while the worker may still be
        // inside onHandleIntent; the super call still queues the CANCEL intent, which
        // onHandleIntent then ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf is called after the flag is set and the active loader or expander is
            // cancelled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the stored copy are updated together, so broadcasts and pollers report the
        // same value.
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BC_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BC_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so every caller sets the status first to tell receivers
        // which step failed.
        error.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when present, so receivers must handle both
        // being absent (for example, an EXPAND with no current playlist).
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
