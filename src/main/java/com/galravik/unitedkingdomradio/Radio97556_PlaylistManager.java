/*
 * A background service that loads, expands and saves a single playlist, recording each step's
 * status both in a field and in SharedPreferences, and reporting each outcome as a local
 * broadcast. Work intents run one at a time on the IntentService worker thread. A load reads a
 * file through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four resource string
 * arrays and may save it afterwards, and a save writes currentPlaylist, so both need an earlier
 * successful load. A cancel intent is acted on in onStartCommand on the main thread, which flags
 * the loader and expander held in volatile fields.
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

public class Radio97556_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is set only after a successful load or
     * expansion, and it is the input read by both expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives, any later load or
     * expand that this same instance handles also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * for EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private static final String prefix = "com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.";
    /**
     * A single STATUS_KEY entry in this preferences file holds the last status as an enum name,
     * and the static readers below parse it.
     */
    private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97556.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Actions are matched by exact string in onHandleIntent and onStartCommand, so senders must
     * build intents with these values.
     */
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";

    /**
     * Outcome broadcasts, all sent through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = prefix + "broadcast.ERROR";

    // extras use a prefix without the class number
    private static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public Radio97556_PlaylistManager() { super("Radio97556_PlaylistManager"); }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would fall back to a one-day limit.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0L; // no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }


    /**
     * Returns null on a stale file, a missing file, an IOException, or when the loader reports
     * cancelled or failed. In those last two cases no status is set here, so the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // check for stale playlist
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled()
                        && !playlistStore.hasFailed()
                        ) {
                    long lastSaved = playlistStore.timestamp;	// time the playlist was last saved
                    long age = now - lastSaved;

                    // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms ago, age
                    // exceeds the limit and the result is STALE and null. A negative age means the
                    // saved timestamp lies in the future.
                    if (maxAgeMillis > 0L
                            && (age < 0L || age > maxAgeMillis)) {
                        // stale playlist load file, clock reset or past expiry.
                        setStatus(PlaylistStatus.STALE);
                        // playlist is expired, return null
                        return playlist;
                    } else {    // we have a fresh playlist
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) { // file not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {   //  error loading file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name, but saveStatus only writes names.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * These helpers read the persisted value rather than the field, so callers need only a Context
     * and no running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    @SuppressWarnings("unused")
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // ensure loading and expanding are cancelled when the service is destroyed while working.
        if (status != PlaylistStatus.SAVING    //  cannot cancel saving
                && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())){
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while addTracks or build is still under way.
        if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {  // expansion started or incomplete
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy. super still queues the cancel intent, and onHandleIntent then
        // ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle actions in the provided background thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 86400000 ms = 24 × 60 × 60 ×
                // 1000.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                // An empty or missing filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename when it is null.
                if (filename == null || "".equals(filename)) {    // playlist file has not been set.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load sends
                // ACTION_ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled()) // cancelling load
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {  // cancelling an expanding playlist
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, or LOADING when the loader only reported failure.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist =  playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String filename = null;
                boolean saveAfterExpansion = false;
                Playlist playlist = null;
                String playlistId = null;
                // The static is read into a local once, so the whole expansion works on the same
                // playlist even if currentPlaylist is replaced meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // A missing extra gives resource id 0, and each id is then passed to
                    // getStringArray, so callers are expected to supply all four arrays.
                    final int resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks() and build() run.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(resourceIdFiles);
                                String[] titles = resources.getStringArray(resourceIdTitles);
                                String[] descriptions = resources.getStringArray(resourceIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resourceIdTrackTypes);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                // Copies the loaded playlist's metadata onto the expander so the
                                // built playlist keeps it; folder becomes the expander's path.
                                expander.creator = loadedPlaylist.creator;
                                expander.info = loadedPlaylist.info;
                                expander.annotation = loadedPlaylist.annotation;
                                expander.location = loadedPlaylist.location;
                                expander.path = loadedPlaylist.folder;
                                // addTracks returns the expander itself, so build runs on the same
                                // object that onDestroy and onStartCommand can cancel.
                                playlist =
                                        expander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                // else no playlist loaded to expand
                } else {
                    // Reached when no playlist is loaded; playlistId is still null here, so the
                    // error broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Checked before the result, so a cancelled expansion is reported as cancelled
                // even if build() returned a playlist.
                if ((this.playlistExpander != null && this.playlistExpander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist is replaced with it just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before PLAYLIST_EXPANDED
                        // goes out, so a later ACTION_SAVE writes the expanded version.
                        currentPlaylist =  playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // This runs after the expansion broadcast, so the final persisted status
                    // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpansion){
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Checks its inputs, then wraps the playlist in a new loader kept in playlistStore. onDestroy
     * can see that loader but leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistStore = new  Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            // SAVED is set before the saved broadcast, so receivers that call readStatus already
            // see it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {   //  error saving file
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the field used for broadcast extras and the preference used by the static readers,
     * in that order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the current field, so the failure reason is whatever setStatus last
     * recorded. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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
}
