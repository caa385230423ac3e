/*
 * Runs playlist work on the service's worker thread: loading a playlist from a named file with an
 * age check, expanding the current playlist with tracks from string-array resources, and saving it
 * to a file. Each outcome is sent to the app through LocalBroadcastManager using the action
 * constants below. Each status change is also written to a private SharedPreferences file, so the
 * static helpers can read the last status from any context. The static currentPlaylist carries the
 * playlist between requests: a successful load or expand sets it, and expand and save read it, so
 * they need an earlier load or setCurrentPlaylist call. Cancel intents are handled on the main
 * thread in onStartCommand, which flags the loader or expander while onHandleIntent is still busy.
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

public class Radio97597_PlaylistManager extends IntentService {
    /**
     * Shared start of every action and broadcast name; getPackagePrefix returns it.
     */
    private static final String PACKAGE_PREFIX
            = "com.galravik.unitedkingdomradio.Radio97597.PlaylistManager.";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String PACKAGE_NAME
            = "com.galravik.unitedkingdomradio";
    /**
     * Extra keys are built from PACKAGE_NAME plus ".PlaylistManager.extra.", not from
     * PACKAGE_PREFIX, so they never collide with the action names.
     */
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance while the process lives. Requests handled by a
     * later instance still see the playlist an earlier one loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Only a cancel intent sets it, and nothing in this class sets it back
     * to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. Broadcasts take EXTRA_STATUS from it, not from the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save and each expand. They are kept in fields so that
     * onStartCommand and onDestroy can reach the object in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Radio97597_PlaylistManager() {
        super("Radio97597_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers need this manager. The framework runs onCreate before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so a write in progress is not marked cancelled.
        // In any other status, a loader still reading or writing is flagged.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isAddingTracks() || playlistExpander.isBuilding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    static
    Intent createLoadIntent(
            Context context,
            String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97597_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any file read without error
        // counts as fresh. The one-day default in onHandleIntent applies only when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist;

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Playlists older than one day count as stale by default
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);

            // A missing or empty name ends the request with ERROR_LOADING. A null name adds no
            // filename extra to the error broadcast.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null for a stale file, a missing file, an I/O failure, or a loader that
            // failed or was cancelled. Every case except the last two leaves a specific status
            // behind.
            playlist = loadPlaylist(filename, maxAgeMillis);

            // Any of the three cancel sources wins even if a playlist was read. loadPlaylist may
            // already have set FRESH and notified AudioService, yet this branch still reports
            // CANCELLED_LOADING.
            if (!cancelled
                    && (playlistLoader == null || !playlistLoader.isCancelled())
                    && (playlistExpander == null || !playlistExpander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load that was not cancelled replaces the shared
                        // playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Carries the status loadPlaylist left. For example, with the one-day default
                    // of 86,400,000 ms and a file written 25 hours earlier, the age is 90,000,000
                    // and the extra reads STALE.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist;
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the shared playlist, so a load finishing in another instance cannot
            // change this expansion's source partway through.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so that cancel and error broadcasts can name the source playlist.
            String playlistId = source.id;

            // Each resource ID defaults to 0. Resources.getStringArray throws
            // Resources.NotFoundException for 0, so the caller must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            boolean savePlaylist = false;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag set to true and a name other than "". A null
            // name passes this test, and savePlaylist then reports ERROR_SAVING.
            if (  !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                savePlaylist = true;
            }

            // A cancel that arrived before this request started stops it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                Resources res = getResources();
                if (res != null) {
                    // A new expander is made for each request. It is stored in the field so that a
                    // cancel or onDestroy can stop it while addTracks or build is running.
                    playlistExpander = new Playlist.PlaylistExpander(
                            source.id,
                            source.name);
                    if (playlistExpander != null) {
                        String [] files = res.getStringArray(filesResId);
                        String [] titles = res.getStringArray(titlesResId);
                        String [] descriptions = res.getStringArray(descriptionsResId);
                        String [] trackTypes = res.getStringArray(trackTypesResId);
                        // Metadata is copied from the source. Only the tracks come from the four
                        // resource arrays.
                        playlistExpander.creator = source.creator;
                        playlistExpander.info = source.info;
                        playlistExpander.annotation = source.annotation;
                        playlistExpander.location = source.location;
                        playlistExpander.path = source.folder;

                        playlist = playlistExpander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // An expander cancelled during addTracks() or build() wins over its result: nothing is
            // published or saved.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService hears of the new playlist before the broadcast goes out and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs on the same worker thread after the expanded broadcast, so SAVED
                // or an error broadcast always comes after EXPANDED.
                if (savePlaylist) {
                    savePlaylist(playlist,filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the shared playlist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist,filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the loader or expander
     * while onHandleIntent is busy with earlier work. The cancel intent is still passed to super
     * and queued, and then hits the empty branch in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillis)
    {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load or
        // getPlaylist runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = now - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the age must be between 0
                    // and the max. For example, a timestamp one hour back gives 3,600,000 and
                    // passes a one-day max, while a future timestamp gives a negative age and
                    // counts as STALE.
                    if (maxAgeMillis <= 0
                            || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static
    PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(
                "com.galravik.unitedkingdomradio.Radio97597.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // The stored string is an enum name written by persistStatus.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static
    void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both copies: the field feeds broadcasts, and the preference feeds the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.galravik.unitedkingdomradio.Radio97597.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver calling readStatus after the next
                // broadcast sees this status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,
                                String playlistId)
    {
        // A null filename or playlist id is left out rather than stored as a null extra.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static
    boolean isExpanding(ContextWrapper context) {
        // These read the persisted status, so they work without a running service. They report the
        // last status written, even if the work that wrote it has since stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static
    boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static
    boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static
    Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private
    void savePlaylist(
            Playlist playlist,
            String filename)
    {
        // A null playlist, a null name or an empty name fails before any loader is made.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel intent during the write sets this loader's
        // state. onDestroy skips it while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // On success this return skips the error path. Any IOException from save falls through
            // to ERROR_SAVING below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private
    void broadcastPlaylistSaved(String filename) {
        // The saved broadcast carries only the filename, not the playlist id.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }
}
