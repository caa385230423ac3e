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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Radio97573_PlaylistManager extends IntentService {

    /**
     * Prefix of the actions and broadcasts.
     */
    static final String PREFIX = "com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.";

    /**
     * Commands and broadcasts for loading, expanding and saving the playlist.
     */
    static final String ACTION_LOAD = PREFIX + "action.LOAD",
            ACTION_EXPAND = PREFIX + "action.EXPAND",
            ACTION_SAVE = PREFIX + "action.SAVE",
            ACTION_CANCEL = PREFIX + "action.CANCEL",
            BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
    /**
     * Broadcast that contains an error status when something happens to prevent
     * loading or saving.
     */
    BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Extras.
    static final String
    EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
    EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS",
    EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences for storing the status.
    private static final String PREFS = "com.galravik.unitedkingdomradio.Radio97573.PlaylistManager";
    // Shared preferences keys.
    private static final String STATUS = "STATUS";

    // Local broadcast manager for delivering the status broadcasts.
    private LocalBroadcastManager broadcastManager;

    // Current status of the playlist manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Playlist loader and expander.
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Radio97573_PlaylistManager() {
        super("Radio97573_PlaylistManager");
    }

    /**
     * Returns the same text as PREFIX; keep the two in step or actions built from this prefix will
     * not match.
     */
    public static String getActionPrefix() {
        return "com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.";
    }

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    // Current playlist loaded by the playlist manager.
    private static Playlist loadedPlaylist;

    /**
     * Convenience method for reading the playlist preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // The status is persisted, so it outlives the process; a stored name that is not a
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A max age of zero turns off the staleness test in loadPlaylist, which only applies when
     * maxAgeMillis is positive.
     */
    static Intent createLoadIntent(Context app, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, app, Radio97573_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // always load, regardless of age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, not the in-memory field, so any component can call
     * them without the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static and unsynchronised: written on the service worker thread and read by other
     * components.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Call {@link Playlist.PlaylistLoader} to load and parse the playlist file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Playlist loaded OK marker.
        Playlist playlist = null;

        // Create a new playlist loader instance.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            // now is taken before the blocking load, so time spent loading is not counted in the
            // file's age.
            try {
                // Get time now in milliseconds past the epoch.
                long now = System.currentTimeMillis();

                // Load and parse the playlist (blocking call).
                playlistFile.load(this, filename);

                // Only process if the loader was not cancelled and has not failed.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Determine the age of the loaded playlist.
                    long ageMillis = now - playlistFile.timestamp;

                    // Mark as stale if max age is specified and we have exceeded the age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // With the default one-day limit of 86,400,000 ms, a file 25 hours old has
                        // an age of 90,000,000 ms and is stale. A file time in the future gives a
                        // negative age and is stale too. Stale files are not built, so null is
                        // returned.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Otherwise build the playlist.
                        playlist = playlistFile.getPlaylist(this);
                        // FRESH is set before AudioService is told, so the status already reads
                        // FRESH when onPlaylistLoaded runs.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one: FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when stale, not found or failed, or when the loader ended cancelled or failed; in
        // that last case no status is set here, so it stays LOADING.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Do not save if the playlist is null or the filename is invalid.

        if (playlist == null || filename == null || "".equals(filename)) {
            // setStatus must come before broadcastError, which copies the current status into the
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        // Switch to save status.
        setStatus(PlaylistStatus.SAVING);

        // Save the playlist using the playlist loader.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                // Save the file.
                playlistFile.save(this, filename);
                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    /**
     * The service is created when a caller requests it to do work with start
     * service. If the service has already been created, it will be given the
     * work without being created again.
     */
    @Override
    public void onCreate() {
        // IntentService runs onCreate before any intent reaches onHandleIntent, so
        // broadcastManager is set before the first broadcast.
        super.onCreate();

        // Initialise broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when start service is first called. Handles the work when the
     * commands are issued to the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE
        // never overlap. A CANCEL handled here would only run after the work it meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Extract the filename of the playlist to be loaded.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                // This fits in an int before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // A null or empty filename is reported as ERROR_LOADING through the error
                // broadcast, not as PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // Cancellation wins over a successful load: the playlist is discarded and
                // loadedPlaylist keeps its previous value.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                }
                else if (playlist == null) {
                    // Playlist not loaded OK.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader ended cancelled or failed.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    // Playlist loaded OK. Send the filename as extra data.
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The intent carries only the id; the playlist itself is read back through
                        // getLoadedPlaylist, so it is stored before the intent is handed on.
                        loadedPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist if it loaded OK.
                final Playlist playlist = loadedPlaylist;
                // Expansion works only on a playlist already held in the static field. Otherwise
                // the error broadcast carries neither filename nor id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expansion = null;

                // Read expansion data from extras.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Get filename in case we need to save it.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlist == null) ? null : playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it from
                        // another thread.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            // Read the string arrays to be used for
                            // expansion.
                            String[] files = resources.getStringArray(filesResourceId),
                                    titles = resources.getStringArray(titlesResourceId),
                                    descriptions = resources.getStringArray(descriptionsResourceId),
                                    trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Now expand using the original playlist and the
                            // expansion arrays.
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.info = playlist.info;
                            playlistExpander.annotation = playlist.annotation;
                            playlistExpander.location = playlist.location;
                            playlistExpander.path = playlist.folder;
                            // Build the expanded playlist.
                            expansion = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancelled expander discards any expansion it already built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Playlist expansion was cancelled, probably in
                    // response to an ACTION_CANCEL intent.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                }
                else if (expansion != null) {
                    // Expansion OK, so send a new broadcast containing the
                    // expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expansion);
                    if (expansion != null) {
                        // Expanded OK. Send the playlist data to the receiver.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, ACTION_SAVE writes the expanded playlist.
                        loadedPlaylist = expansion;
                        i.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving runs after the expanded broadcast and replaces EXPANDED with SAVING,
                    // then with SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expansion, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist or no filename, this ends in ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                // Save the currently loaded playlist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The service is started when a caller requests it to do work. If the
     * service has already been started, it will be given the work without being
     * started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {

                // Setting status to cancelled will abort the playlist load.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on, so it is also queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The service is destroyed when it has finished processing work.
     * If the Android system has to free resources, the service will
     * be destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel the playlist loading/expanding routine in case the service
        // would be destroyed while a load/expansion is in progress.
        if (status != PlaylistStatus.SAVING) {
            // The loader is left alone while the status is SAVING, so a save in progress is not
            // cut short.
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Update the status and keep it persisted in the playlist preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra of outgoing broadcasts; the preference feeds getStatus
        // in other components.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
