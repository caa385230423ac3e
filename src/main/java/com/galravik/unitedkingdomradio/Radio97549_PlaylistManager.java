/*
 * Loads, expands and saves a playlist on a background worker thread, and reports each outcome
 * through in-process local broadcasts. A load reads a file through Playlist.PlaylistLoader, checks
 * its age, and on success stores the result in the static loadedPlaylist. An expand builds a
 * larger playlist from loadedPlaylist plus four string-array resources using
 * Playlist.PlaylistExpander, then can save it. Every step writes a PlaylistStatus into a private
 * SharedPreferences file, so the static is* helpers can read progress from other components.
 * Cancel intents are seen in onStartCommand on the main thread, which sets flags that the worker
 * checks.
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

public class Radio97549_PlaylistManager extends IntentService {
    /**
     * Every action string shares this prefix, which getActionPrefix exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97549.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

    /**
     * PREF_PREFIX names the SharedPreferences file, and STATUS_PREF is its single key, holding
     * PlaylistStatus.name().
     */
    private static final String PREF_PREFIX = "com.galravik.unitedkingdomradio.Radio97549.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * 24*60*60*1000 = 86,400,000 fits in an int, so it does not overflow before widening to long.
     * It applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;    // 1 day

    private static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked after a load and before an expand is built.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance. It is replaced on a successful load, on a
     * successful expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Builds an explicit intent for this service that asks for a load of the named file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio97549_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the freshness check of the cached playlist.
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio97549_PlaylistManager() {
      super("Radio97549_PlaylistManager");
    }

    /**
     * The clock is read before load, so age is measured from when the request started. With a max
     * age of 86,400,000 and a file timestamp 90,000,000 ms old, the result is STALE and null is
     * returned. A timestamp in the future gives a negative age, which is also STALE. A max age of
     * zero or less accepts any age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            Playlist playlist = null;
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancel or failure no status is set here, so the status stays LOADING from
                // onHandleIntent and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillisecs = now - playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException because it is a subclass; a missing file gets its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF)) {
            final String stat = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stat);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING plus an error broadcast, as an IOException does. Only a successful save returns
     * early with SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step. broadcastError and
     * broadcastPlaylistNotLoaded read the field, so callers set the status before broadcasting.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value. Its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, which tells receivers whether loading,
     * expanding, saving or cancelling went wrong.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These read the persisted status, not the instance field, so any component with a context can
     * ask without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is marked cancelled, unless the status is
        // SAVING, so this path does not interrupt a save. An expander still adding tracks or
        // building is cancelled as well.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns off the freshness check. Intents without
                // the extra get the one-day default.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load counts only if neither the flag, the loader nor the expander
                    // reports a cancel. Otherwise CANCELLED_LOADING replaces whatever status
                    // loadPlaylist set.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader failed or was cancelled without an
                            // exception.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy keeps this expand on one playlist even if the static field is
                // replaced meanwhile.
                final Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    final String pId = originalPlaylist.id;
                    boolean saveAfterExpand = false;
                    // Each id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A saveAfterExpand request needs the flag set and a filename that is not
                    // empty. A missing (null) filename passes this check, but savePlaylist then
                    // reports ERROR_SAVING.
                    if (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpand = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes id, name and metadata from the original, with its
                            // folder copied into path.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = originalPlaylist.creator;
                                expander.info = originalPlaylist.info;
                                expander.annotation = originalPlaylist.annotation;
                                expander.location = originalPlaylist.location;
                                expander.path = originalPlaylist.folder;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. The broadcast below makes
                        // the expanded one the shared loadedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        broadcastPlaylistExpanded(playlist, originalPlaylist.id);

                        if (saveAfterExpand) {
                            // Saving comes after the expanded broadcast, so listeners see EXPANDED
                            // before the status moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    // No playlist has been loaded yet, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again only when its inputs are valid, so this call
                // makes the status SAVING even if they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * loadedPlaylist is replaced before sending, so a receiver calling getLoadedPlaylist gets the
     * expanded playlist. The intent carries only its id.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist, final String originalPlaylistId) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The filename is always put, even when it is null.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The static is set before the broadcast, so receivers can fetch the playlist by calling
     * getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
