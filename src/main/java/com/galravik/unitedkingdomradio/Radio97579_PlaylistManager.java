/*
 * Runs playlist load, expand and save requests on a background worker thread, one per incoming
 * intent, and reports each result as a local broadcast. The shared playlist sits in a static
 * field, which a successful load or expand replaces and which expand and save then read. Each step
 * writes its status to a volatile field and to SharedPreferences, so that other components can
 * query progress through the static helpers without a running service. Cancel intents are caught
 * in onStartCommand on the main thread and mark the active loader or expander while the worker is
 * still busy.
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
 * As an IntentService, it handles queued intents one after another on a single worker thread, so
 * one instance never runs a load, expand and save at the same time.
 */
public class Radio97579_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action strings and the broadcast names; getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String BASE_ACTION = 
            "com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.";

    public static String getActionPrefix() { return BASE_ACTION; }

    private static final String EXTRA_BASE = "com.galravik.unitedkingdomradio.PlaylistManager.extra";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

    private static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which applies only when maxAge
     * > 0, so a load started here accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio97579_PlaylistManager.class);
        i.putExtra(Radio97579_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Radio97579_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Replaces the static playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static final String BROADCAST_BASE = BASE_ACTION + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
     * expander the worker is using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private static final String PLAYLIST_MANAGER_PREFS = 
            "com.galravik.unitedkingdomradio.Radio97579.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";



    public Radio97579_PlaylistManager() {
        super(Radio97579_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets a
     * status for the last three. Example: with maxAge 86400000 and a timestamp 90000000 ms before
     * now, age exceeds maxAge and the result is STALE. A timestamp in the future gives a negative
     * age and is also rejected.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // Taken before the read, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // No status is set here, so it stays LOADING and the caller then checks the cancel
            // flags.
            if (loader.isCancelled() || loader.hasFailed()) return null;
            // Reject a playlist older than maxAge
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent stores the playlist and broadcasts
            // it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Wraps the playlist in a loader and writes it to the named file, then broadcasts either saved
     * or an error carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so that a cancel intent can reach the writer, while onDestroy leaves
        // it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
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

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component. The value may be left over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * The field supplies broadcast extras, and the preference copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) { 
        this.status = status;
        putStatus(PLAYLIST_MANAGER_PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name lets receivers tell which step failed and how.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on.
                editor.commit();
            }
        }
    }
    
    /**
     * valueOf throws for a string that is not a constant name, but putStatus only ever writes
     * status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))
            return PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast from onHandleIntent goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Cancels a loader that is reading or writing, unless a save is under way, so that a save
        // is allowed to finish.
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
        if (intent == null) return;
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            // Stored first so that isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent, and createLoadIntent
            // always sets it.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked even when loading succeeded, so a cancel that arrives during the read
            // discards the playlist and reports CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader failed.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // Works on the current playlist, so a load or setCurrentPlaylist must come first.
            setStatus(PlaylistStatus.EXPANDING);
            
            final Playlist playlist = Radio97579_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            
            // Each id must name a string-array resource, because getStringArray throws
            // Resources.NotFoundException for an unknown id, including the 0 given for a missing
            // extra.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);    // For possible save-after-expanding
            // An empty filename turns off the save. A null one passes this test, and savePlaylist
            // then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel that arrived before expansion began stops the work without touching
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                Playlist.PlaylistExpander expander = null;
                if (resources != null) {
                    // The field lets cancellation reach the expander, and the local variable is
                    // used for the build.
                    this.expander = expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The creator, info, annotation, location and folder are copied onto the
                        // expander so expansion does not drop them.
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.location = playlist.location;
                        expander.path = playlist.folder;

                        // Adds the resource tracks to a builder named after the original, then
                        // builds the expanded playlist.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // With the block-local variable out of scope, this reads the field, which a cancel may
            // have marked during build.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one before the broadcast, so
                // receivers see the new one.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Runs after the expand broadcast, so the status moves from EXPANDED through SAVING to
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever the last load, expand or setCurrentPlaylist left as current.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker. The cancel intent still goes to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Marking the loader's state cancelled makes its isCancelled checks in
                // loadPlaylist and onHandleIntent report true.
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
