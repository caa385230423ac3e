/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent action choosing the branch in onHandleIntent. Each step records its progress
 * through updateStatus, which sets the volatile field and also stores the status name in private
 * shared preferences, so the static query helpers can read it from other components without a
 * service instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save requests read, so a load or setCurrentPlaylist call must come first. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the loader and expander so
 * the running request can stop.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread
 */
public class Radio97574_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97574.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97574.PlaylistManager";
    /**
     * Extra keys use this prefix, while action and broadcast names use ACTION_PREFIX; senders and
     * receivers must use these same constants for the values to match.
     */
    private static final String PLAYLIST_MANAGER = "com.galravik.unitedkingdomradio.PlaylistManager";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER + ".extra.STATUS";
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER + ".extra.MAX_AGE_MILLISECS";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER + ".extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String STATUS = "STATUS";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Static, so it outlives each service instance and is what getCurrentPlaylist returns; it is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and the not-loaded
     * broadcast put its name in the intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so once it is set, later loads and
     * expands in the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Radio97574_PlaylistManager() {
        super("Radio97574_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted; an
     * intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context,
                Radio97574_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns the playlist only when the load was not cancelled, did not fail and passed the age
     * check; otherwise it returns null. The status becomes STALE, NOT_FOUND or ERROR_LOADING, or
     * stays LOADING when the loader was cancelled or reports failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the file age is measured from the start of
                // the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long fileAge = now - loader.timestamp;
                        // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                        // now, fileAge exceeds the limit and the result is STALE; a negative age
                        // from a future timestamp is also STALE.
                        if (maxAgeMillisecs <= 0 ||
                                (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                            playlist = loader.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent stores it
                            // in currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last updateStatus call even after the service
     * has been destroyed; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio97574_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING at once. Otherwise the
     * loader field is replaced with one that wraps the playlist, which keeps it visible to
     * onDestroy and to cancellation, and success is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is written to preferences on every change, which keeps the static helpers in step
     * with the running request.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so a reader calling readStoredStatus right
     * after sees the new value.
     */
    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers set the status with
     * updateStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this checks only the persisted status; it does not look at a
     * live service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so an ongoing write is
        // left running; otherwise a loader that is reading or writing is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled only while it is adding tracks or building.
        if (expander != null) {
            if (expander.isAddingTracks() || expander.isBuilding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default age limit is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing filename fails without touching the loader, and receivers get the
                // error broadcast with no filename extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a null result; the check also includes an expander
                    // cancelled during an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once, so the expansion works on a single snapshot even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                boolean savePlaylist = false;
                String filename = null;
                if (oldPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = oldPlaylist.id;
                    // Missing resource ids default to 0 and are passed unchanged to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename with the flag set still
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id and name, and the metadata copied
                            // below comes from the old playlist; tracks come from four string
                            // arrays passed side by side.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.creator = oldPlaylist.creator;
                                currentExpander.info = oldPlaylist.info;
                                currentExpander.annotation = oldPlaylist.annotation;
                                currentExpander.location = oldPlaylist.location;
                                currentExpander.path = oldPlaylist.folder;
                                newPlaylist = currentExpander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING with
                    // the old playlist id, even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The swap comes after AudioService has been notified and before the
                            // broadcast, so receivers read the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast and under the same filename;
                        // its result arrives as a separate saved or error broadcast.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with nothing loaded or expanded it is null
                // and the request ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
     * a request already running on the worker thread. The cancel intent is still passed to super
     * and later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels an active expander again and, unless
                // the status is SAVING, an active loader.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
