/*
 * Runs playlist load, expand and save jobs, each asked for by an intent, one at a time on the
 * IntentService worker thread, and reports the outcomes to the rest of the app through local
 * broadcasts. A loaded or expanded playlist becomes the static current playlist, which save reads
 * and other components fetch with getCurrentPlaylist, and it is also handed to AudioService. Each
 * status change is stored in a field and in private SharedPreferences, so static helpers can ask
 * whether a load, expansion or save is under way without a service instance. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the running loader and expander through
 * volatile fields while the worker thread is busy.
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

public class Radio97582_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
    private static final String STATE_VALUES_FILE_NAME = "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager";
    private static final String STATE_VALUES_KEY_STATUS = "STATUS";

    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives every later load or
     * expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the loader and expander of the job in progress so that onStartCommand and onDestroy,
     * running on the main thread, can cancel them; volatile makes the worker thread's assignments
     * visible there.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static so it outlives each service instance; replaced after a successful load or expand, and
     * read by expand and save as their starting playlist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Passing 0 overrides the one-day default that onHandleIntent applies when this extra is
     * absent, and loadPlaylist skips its age test when the limit is not positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97582_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // (Use saved file regardless of age)
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null. A loader that fails or is cancelled without
     * throwing leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                final long loaderStartTimeMillis = System.currentTimeMillis();
                long loadedMillis;

                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Age is the start time minus the file's stored timestamp. With maxAgeMillis
                    // 86400000 and a file stamped 90000000 ms before the start, the age exceeds
                    // the limit and the result is STALE; a timestamp later than the start gives a
                    // negative age, also STALE.
                    loadedMillis = loaderStartTimeMillis - store.timestamp;
                    if ((maxAgeMillis > 0) && ((loadedMillis < 0) || (loadedMillis > maxAgeMillis))) {
                        // (File's too old or has an invalid time)
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // (Loaded OK)
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it becomes NOT_FOUND without a stack
                // trace, unlike other read errors.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key has never been written. Works from any ContextWrapper, so
     * callers outside this service can read the state the service last committed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(STATE_VALUES_FILE_NAME, Context.MODE_PRIVATE);

        if ((sharedPrefs != null) && sharedPrefs.contains(STATE_VALUES_KEY_STATUS)) {
            String statusName = sharedPrefs.getString(STATE_VALUES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Shared start of the action and broadcast strings, letting receivers match them by prefix;
     * the extra keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.galravik.unitedkingdomradio.Radio97582.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that ACTION_EXPAND and ACTION_SAVE will start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with no file
     * written; otherwise the status moves SAVING, then SAVED or ERROR_SAVING, each outcome sending
     * a broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        if ((playlistToSave == null) || (filenameToSave == null) || "".equals(filenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared store field like a load; onDestroy leaves it uncancelled while
            // the status is SAVING so a write in progress is not cut short.
            store = new Playlist.PlaylistLoader(playlistToSave);
            if (store != null) {
                try {
                    store.save(this, filenameToSave);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filenameToSave);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameToSave, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory status, which the broadcasts report, and the persisted status, which the
     * static helpers read, in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATE_VALUES_KEY_STATUS, newStatus);
    }

    private void broadcastSaved(String filenameToSave) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filenameToSave);
        broadcastManager.sendBroadcast(in);
    }

    private void writeStatus(String key, PlaylistStatus newState) {
        SharedPreferences sharedPrefs = getSharedPreferences(STATE_VALUES_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, newState.name());
                // commit writes synchronously, so a static status check made right after this call
                // sees the new value.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, letting receivers tell which step failed or was cancelled;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filenameToLoad, String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filenameToLoad != null) {
            in.putExtra(EXTRA_FILENAME, filenameToLoad);
        }
        if (playlistId != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(in);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they report the last state written even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper service) {
        PlaylistStatus statusNow = readStatus(service);
        return (statusNow == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus statusNow = readStatus(service);
        return (statusNow == PlaylistStatus.LOADING) || (statusNow == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus statusNow = readStatus(service);
        return (statusNow == PlaylistStatus.SAVING) || (statusNow == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent uses this manager, and onCreate runs before any
        // intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public Radio97582_PlaylistManager() {
        super("Radio97582_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // A loader that is writing or reading is marked cancelled unless a save is under way; an
        // expander still adding tracks or building is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isWriting() || store.isReading())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((builder != null) && (builder.isAddingTracks() || builder.isBuilding())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filenameToLoad;
                final long maxAgeMillis;
                Playlist loadedPlaylist = null;

                setStatus(PlaylistStatus.LOADING);

                filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // (Defaults to one day)
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and never reaches
                // the loader.
                if ((filenameToLoad == null) || "".equals(filenameToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                } else {
                    loadedPlaylist = loadPlaylist(filenameToLoad, maxAgeMillis);
                    // Cancellation is checked first, so a cancel that lands during loading is
                    // reported as CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                    } else if (loadedPlaylist != null) {
                        handleActionPlaylistLoaded(loadedPlaylist, filenameToLoad);
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                        // or still LOADING when the loader failed or was cancelled without
                        // throwing.
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(EXTRA_STATUS, status.name());
                        in.putExtra(EXTRA_FILENAME, filenameToLoad);
                        broadcastManager.sendBroadcast(in);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final int filesResIds, titlesResId, descriptionsResId, trackTypesResId;
                final String filenameToSave;
                String oldPlaylistId = null;
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local once, so a later change to the static field does not alter
                // the source of this expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    oldPlaylistId = sourcePlaylist.id;
                    filesResIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a null
                    // filename still passes, and savePlaylist then reports ERROR_SAVING. For
                    // example, flag true with filename "" gives false, so nothing is saved.
                    final boolean shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filenameToSave);

                    // Returns early after sending CANCELLED_EXPANDING, skipping the resource reads
                    // and the expander.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if ((resources != null) && ((builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null)) {
                            final String[] filenames = resources.getStringArray(filesResIds);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // (Carry the current playlist's metadata over to the expanded one:)
                            builder.creator = sourcePlaylist.creator;
                            builder.info = sourcePlaylist.info;
                            builder.annotation = sourcePlaylist.annotation;
                            builder.location = sourcePlaylist.location;
                            builder.path = sourcePlaylist.folder;

                            // The four resource arrays go to addTracks in files, titles,
                            // descriptions, track types order, and build yields the new playlist
                            // that keeps the source's id and name.
                            expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // An expander cancelled mid-build wins over any result and is reported with
                    // the old playlist id.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent in3 = new Intent();
                            in3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            in3.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            in3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(in3);
                        }

                        // Saving runs after the EXPANDED broadcast, so the persisted status moves
                        // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the time this intent is handled, which may
                // be replaced by an earlier load or expand in the queue.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // (Cancellation is handled in onStartCommand)
            }
        }
    }

    private void handleActionPlaylistLoaded(Playlist loadedPlaylist, String filenameToLoad) {
        if (loadedPlaylist != null) {
            Intent in = new Intent();
            in.setAction(BROADCAST_PLAYLIST_LOADED);
            in.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers see the loaded playlist through
            // getCurrentPlaylist.
            currentPlaylist = loadedPlaylist;
            in.putExtra(EXTRA_FILENAME, filenameToLoad);
            in.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(in);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
