/*
 * Handles load, expand, save and cancel intents for a playlist. It records each step as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static status helpers. Results go out as local broadcasts. The most
 * recently loaded or expanded playlist is kept in a static field, which the expand and save
 * actions read, so they depend on an earlier successful load. Cancellation is handled in
 * onStartCommand rather than onHandleIntent, because queued intents reach onHandleIntent only one
 * at a time on the worker thread.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97544_PlaylistManager extends IntentService {
    /**
     * The base tag prefixes the action and broadcast names and also serves as the
     * SharedPreferences file name; extras use their own prefix.
     */
    private static final String BASE_TAG = "com.galravik.unitedkingdomradio.Radio97544.PlaylistManager";
    private static final String ACTION_PREFIX = BASE_TAG + ".action.";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = BASE_TAG + ".broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String STATUS_KEY = "STATUS";
    private static final String SHARED_PREFERENCES_NAME = BASE_TAG;

    /**
     * These are volatile because the worker thread creates and uses them while onStartCommand and
     * onDestroy cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Mirrors the last value persisted by setStatus; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * This is static, so it is shared by every instance of the service and outlives it. It is set
     * just before the loaded and expanded broadcasts.
     */
    private static Playlist loadedPlaylist;

    public Radio97544_PlaylistManager() {
        super("Radio97544_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored value is always written as an enum
     * name by saveStatus, so valueOf finds the matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, status.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; without the extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97544_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This is the shared prefix of every action and broadcast name above, including the trailing
     * dot.
     */
    public static String getActionPrefix() {
        return BASE_TAG + ".";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        com.galravik.unitedkingdomradio.Radio97544_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * context, without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager must exist before onHandleIntent runs, and onCreate is called before
     * any intent is delivered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending work is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, but only while it is still adding
        // tracks or building.
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the maximum age defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // With the usual precedence this is cancelled || loaderCancelled ||
                    // expanderCancelled. A cancelled expander left over from an earlier expand in
                    // this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result means the file was stale, missing or unreadable; loadPlaylist
                    // has already stored that status, and the not-loaded broadcast carries it.
                    if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename takes this branch before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist set by an earlier load or expand. When there is none,
                // the error broadcast carries neither a filename nor an id.
                final Playlist loadedPlaylist = com.galravik.unitedkingdomradio.Radio97544_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String origPlaylistId = loadedPlaylist.id;
                    // Each of the four resource ids must be supplied, because a missing extra
                    // yields 0 and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The loaded playlist's metadata is carried over so that the
                                // expanded playlist keeps it; its folder becomes the expander's
                                // path.
                                expander.creator = loadedPlaylist.creator;
                                expander.info = loadedPlaylist.info;
                                expander.annotation = loadedPlaylist.annotation;
                                expander.location = loadedPlaylist.location;
                                expander.path = loadedPlaylist.folder;
                                expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is recorded before AudioService is told and before the
                        // broadcast replaces the static playlist. An optional save then moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; a null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field and the stored value are updated together. commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the file and accepts it only if its timestamp is recent enough. For example, a start
     * time of 10,000 and a timestamp of 9,000 give an age of 1,000, which is accepted with a
     * one-day limit and yields FRESH. A timestamp later than the start gives a negative age, which
     * is STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // The start time is taken before loading, so the time spent reading does not count
            // towards the file's age.
            final long startTimeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long timestampAgeMillisecs = startTimeMillisecs - loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age.
                if (maxAgeMillisecs <= 0 || (timestampAgeMillisecs >= 0 && timestampAgeMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist is passed to AudioService; the static field is set
                    // later, in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist with a new loader and broadcasts either saved or an error. Both outcomes
     * are also recorded as statuses.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onStartCommand reach the writer, whereas onDestroy skips
        // it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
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

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is stored before sending, so receivers that call
            // getLoadedPlaylist see the new one.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and other outcomes
        // apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Like the loaded broadcast, this replaces the static playlist before receivers are
            // notified.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and the playlist id are added only when they
        // are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
