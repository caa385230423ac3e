/*
 * Runs playlist work queued as intents on a single background worker thread. LOAD reads a stored
 * playlist, EXPAND adds tracks from string-array resources to the playlist held in the static
 * loadedPlaylist, and SAVE writes that playlist to a file. Each step records a PlaylistStatus both
 * in a field and in shared preferences, so other components can poll it through the static is*
 * helpers, and each step reports its outcome through local broadcasts. The static playlist is the
 * hand-off between actions, so EXPAND and SAVE only act on whatever an earlier LOAD, EXPAND or
 * setLoadedPlaylist left there. CANCEL is caught in onStartCommand on the main thread, which is
 * why the fields it touches are volatile.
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

public class Radio97593_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast method depends on
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value given to setStatus; broadcastError reads this field, so a status must
     * be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand and never cleared in this class, so it holds for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance in the process, which lets a later EXPAND or SAVE intent use the
     * playlist produced by an earlier LOAD.
     */
    private static Playlist loadedPlaylist;

    public Radio97593_PlaylistManager() {
        super("Radio97593_PlaylistManager");
    }

    /**
     * The max age is written as 0, which turns off the staleness check in loadPlaylist; the
     * 24-hour default in onHandleIntent applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent result = new Intent("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.LOAD", null, context, Radio97593_PlaylistManager.class);
        result.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
        result.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null when the playlist is stale, not found or unreadable, each with its own status.
     * If the loader was cancelled or failed, null comes back and no status is set here.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Stored in the field before loading so that CANCEL or onDestroy, running on another
        // thread, can mark this loader cancelled mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, playlistName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // A stored playlist older than maxAgeMillis counts as stale
                long age = startTime - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 and age 90,000,000 gives STALE; a negative age,
                // meaning the stored timestamp is later than startTime, also counts as stale.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                } else {
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent copies the result into the static
                    // field.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
           setStatus(PlaylistStatus.NOT_FOUND);
           return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Only saveStatusPref writes this key, always with an enum name(), so valueOf gets a
            // valid constant name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsName() {
        return "com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading, or writing outside a save, is marked cancelled; while the
        // status is SAVING a write in progress is left running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoading reports true for the whole load, including the empty-name
                // check that follows.
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                // An empty or missing name fails at once without creating a loader.
                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistName, maxAgeMillis);
                    // Checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING and overwrites whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    } else if (loadedPlaylist == null) {
                        Intent data = new Intent();
                        data.setAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        data.addCategory(Intent.CATEGORY_DEFAULT);
                        data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
                        data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
                        broadcastManager.sendBroadcast(data);
                    } else {
                        // Broadcast playlist loaded
                        if (loadedPlaylist != null) {
                            Intent data = new Intent();
                            data.setAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before the broadcast so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            Radio97593_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
                            data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(data);
                        }
                    }
                }

            } else if ("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
               String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;
                Playlist resultPlaylist = null;

                Playlist loadedPlaylist = Radio97593_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // All four ids must name string-array resources; a missing extra leaves 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    filesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, e.g. null with the flag true
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id );
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's metadata; its
                                // folder becomes the expander's path.
                                expander.creator = loadedPlaylist.creator;
                                expander.info = loadedPlaylist.info;
                                expander.annotation = loadedPlaylist.annotation;
                                expander.location = loadedPlaylist.location;
                                expander.path = loadedPlaylist.folder;
                                resultPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives during addTracks or build
                    // reports CANCELLED_EXPANDING even though a result may exist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (resultPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. The static is
                            // replaced with the expanded result only afterwards.
                            AudioService.onPlaylistExpanded(resultPlaylist);
                            Playlist result = resultPlaylist;
                            if (result != null) {
                                Intent data = new Intent();
                                data.setAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                data.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio97593_PlaylistManager.loadedPlaylist = result;
                                data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(data);
                            }
                            // Saving comes after the EXPANDED broadcast, so receivers get that
                            // broadcast before the SAVED or error broadcast that savePlaylist
                            // sends.
                            if (saveAfterExpanding) {
                                savePlaylist(resultPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded yet, so the error carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds now; a null value ends in ERROR_SAVING
                // inside savePlaylist.
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, fileName);
            } else if ("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so it can flag a LOAD or EXPAND that is
        // already running on the worker thread instead of waiting in the queue behind it.
        if (intent != null && "com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Guards both callers: a SAVE intent with no loaded playlist, and EXPAND with no usable
        // file name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // Set again here because the EXPAND path calls this method directly while the status
            // is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so onDestroy and CANCEL act on the saving loader, not the one
            // from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates memory and preferences together, so other components polling through readStatus see
     * the same value as this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the new status is on disk before the next step,
                // such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio97593_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void broadcastPlaylistSaved(String playlistName) {
        Intent data = new Intent();
        data.setAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.PLAYLIST_SAVED");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
        broadcastManager.sendBroadcast(data);
    }

    /**
     * Sends the current status field as the reason, so callers set the failing status before
     * calling this.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent data = new Intent();
        data.setAction("com.galravik.unitedkingdomradio.Radio97593.PlaylistManager.broadcast.ERROR");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
        if (playlistName != null) {
            data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
        }
        if (playlistId != null) {
            data.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(data);
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service; EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, because an EXPAND may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
}
