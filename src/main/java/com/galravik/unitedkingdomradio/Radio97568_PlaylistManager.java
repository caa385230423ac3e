/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. An expand builds a
 * new playlist from that one plus four string-array resources through Playlist.PlaylistExpander
 * and can then save it, while a save writes currentPlaylist to a named file. Each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences, so the
 * static isLoading, isExpanding and isSaving helpers can read it from any context. A cancel
 * request is handled in onStartCommand on the main thread, before queuing, by flagging the live
 * loader and expander.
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

public class Radio97568_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request. Load and expand check it after their work and then report a
     * cancelled status instead of a result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so a loaded playlist outlives a single request and service instance and is visible
     * to getCurrentPlaylist. Load, expand and setCurrentPlaylist replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader and expander of the request in progress, kept in fields so onStartCommand and
     * onDestroy can flag them from the main thread. savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio97568_PlaylistManager() {
        super("Radio97568_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs before the intent is queued, so a cancel reaches a request already running
            // on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                // The cancel intent is still handed to super below, and onHandleIntent does
                // nothing with it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default limit is 86,400,000 ms, one day. loadPlaylist compares it with a
            // millisecond difference, and zero or less turns the age check off.
            long maxDiffSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            // A missing or empty name fails at once with ERROR_LOADING, and the error broadcast
            // has no filename extra when the name is null.
            if (null == filename || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxDiffSecs);

            // Cancellation is checked only after loading ends, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist was read, and currentPlaylist stays unchanged.
            if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result carries the status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
            // or still LOADING when the loader reported failure without throwing.
            if (null == playlist) {
                Intent notFoundIntent = new Intent();
                notFoundIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                notFoundIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notFoundIntent);
                return;
            }

            if (null != playlist) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a fresh, uncancelled load replaces the shared playlist, and it is stored
                // before the broadcast so receivers calling getCurrentPlaylist see it.
                currentPlaylist = playlist;
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(bcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever the last load, expand or setCurrentPlaylist stored.
            // With nothing stored it fails with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            String playlistId = null;

            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = playlist.id;

            boolean persistPlaylist = false;
            // Each resource ID defaults to 0, and getStringArray throws
            // Resources.NotFoundException for an ID that is not a string-array resource, so
            // callers must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test, so the save flag is still read. savePlaylist then
            // rejects the null name and reports ERROR_SAVING.
            if (!"".equals(filename)) {
                persistPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;

            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (null != playlist) {
                Resources res = getResources();

                if (null != res) {
                    // A new expander for each request replaces the field, so a cancel targets this
                    // run.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);

                    if (null != expander) {
                        String[] files       = res.getStringArray(filesResId);
                        String[] titles      = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes   = res.getStringArray(trackTypesResId);

                        // The expander is seeded with the current playlist's creator, info,
                        // annotation, location and folder before the resource arrays are passed
                        // to addTracks.
                        expander.creator = playlist.creator;

                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.location = playlist.location;
                        expander.path = playlist.folder;

                        // The four arrays go to addTracks together, then build yields the expanded
                        // playlist.
                        expandedPlaylist = 
                            expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Checked after build, so a cancel during track adding or building reports
            // CANCELLED_EXPANDING rather than a result.
            if (null != expander && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (null == expandedPlaylist) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService receives the new playlist before currentPlaylist is replaced and before
            // the broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (null != expandedPlaylist) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                broadcastManager.sendBroadcast(bcastIntent);
            }

            // Saving happens after the expanded broadcast and writes the expanded playlist, which
            // by then is also currentPlaylist.
            if (persistPlaylist) {
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. A null playlist or name ends in ERROR_SAVING
            // inside savePlaylist.
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Loads filename, then rejects it as STALE when its timestamp falls outside the age window.
     * With the default 86,400,000, a file stamped 90,000,000 ms before now exceeds the limit,
     * giving STALE and null. A file stamped 1,000 ms in the future gives a negative difference,
     * which is also STALE. Returns null on any failure, with status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxDiffSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (null == loader) {
            return playlist;
        }

        try {
            // now is taken before loading, so the time spent reading does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            
            // A cancelled or failed load returns null without changing status.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            
            long diffMilliSecs = now - loader.timestamp;
            
            if (maxDiffSecs > 0 
                    && (diffMilliSecs < 0 || diffMilliSecs > maxDiffSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only on this path does status become FRESH and AudioService learn of the playlist.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND. This catch must come before the IOException
            // one, since FileNotFoundException is a subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes playlist to filename through a loader built around it. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see this write, and onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes both to the field and to shared preferences, so the static helpers
     * see it without a service instance.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatusPreference(PREF_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Error broadcasts always carry the current status name. Filename and playlist ID are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * commit writes synchronously, so the stored status is current when the next step runs.
     */
    private void saveStatusPreference(String name, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(name, newStatus.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a load request with max age 0, which turns off the staleness check so any readable
     * file is accepted.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctxt, Radio97568_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                            PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper w) {
        return PlaylistStatus.EXPANDING == readStatus(w);
    }

    /**
     * EXPANDING counts as loading here, and it also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        // broadcastManager is set here, before any request is handled, since every reply goes
        // through it.
        super.onCreate();
        // initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a read or write in progress is cancelled unless the last status is SAVING.
        // An expander still adding tracks or building is cancelled too.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * All request and broadcast actions begin with this prefix.
     */
    public static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97568.PlaylistManager.";

    /**
     * Request actions are private, so code outside this class builds a load request through
     * createLoadIntent.
     */
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED       =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_BROADCAST_ERROR                 =
        ACTION_PREFIX + "broadcast.ERROR";

    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED     =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED   =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED        =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a prefix different from the actions and from the preference file name.
     */
    public static final String EXTRA_FILENAME                         =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS                =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID                     =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                    =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID              =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID               =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID                      =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING             =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS                           =
        "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";

    /**
     * Private preference file that holds the last status under PREF_STATUS.
     */
    private static final String PREF_NAME                            =
        "com.galravik.unitedkingdomradio.Radio97568.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}
