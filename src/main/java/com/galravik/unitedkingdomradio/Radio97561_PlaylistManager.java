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

/**
 * IntentService that loads, expands and saves the current playlist one intent at a time on a
 * worker thread. Results go out as local broadcasts, and every status change is also stored in
 * shared preferences so other components can query it.
 */
public class Radio97561_PlaylistManager extends IntentService {
    // prefix of the actions and broadcasts; without the trailing dot it also names the preferences group
    private static final String actionPrefix = "com.galravik.unitedkingdomradio.Radio97561.PlaylistManager.";

    /**
     * Request actions; ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent.
     */
    static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

    /**
     * Extra keys do not start with actionPrefix, so receivers must use these constants rather than
     * building keys from getActionPrefix().
     */
    static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance and is shared by later LOAD, EXPAND
     * and SAVE intents.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    public Radio97561_PlaylistManager() {
        super("Radio97561_PlaylistManager");
    } // end Radio97561_PlaylistManager constructor

    /**
     * Builds a LOAD intent with maxAge 0, so the file is accepted however old it is.
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio97561_PlaylistManager.class);

        // send playlist filename in intent to be loaded
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);

        // a maximum age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return loadIntent;
    } // end newLoadIntent

    // attempt to load a playlist from its file, rejecting it if older than maxAge (when maxAge > 0)
    // returns the playlist loaded, or null
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the computed
                // age.
                long currentTime = System.currentTimeMillis();

                // read the playlist file
                playlistFile.load(this, playlistFilename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // determine age of playlist file
                    long playlistAge = currentTime - playlistFile.timestamp;

                    // if a max age was specified and the file is older than that, it is stale
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        // For example, with maxAge 86,400,000 (one day), a file 25 hours old has
                        // age 90,000,000 and is rejected. A timestamp ahead of the clock gives a
                        // negative age and is rejected too.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // build the playlist from the file contents
                    newPlaylist = playlistFile.getPlaylist(this);

                    // report playlist was successfully loaded
                    setStatus(PlaylistStatus.FRESH);

                    // Runs inside loadPlaylist, so AudioService is notified even if onHandleIntent
                    // then discards the result as cancelled.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } // end if read neither cancelled nor failed

            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // report loading error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end try except
        } // end if playlistFile != null
        return newPlaylist;
    } // end loadPlaylist

    /**
     * Reads the stored status, so callers need no service instance. Returns UNKNOWN if nothing is
     * stored yet. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper targetContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Preferences name is actionPrefix without its trailing dot; putStatus must use the same
        // name.
        SharedPreferences preferences = targetContextWrapper.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);

        if (preferences != null) {
            // status stays unknown if it hasn't been stored yet
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        } // end if preferences retrieved
        return status;
    } // end readStatus

    // get the action prefix, which is also used as a preferences group access id
    public static String getActionPrefix() {
        return actionPrefix;
    } // end getActionPrefix

    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    } // end setLoadedPlaylist

    // save a playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    // write the playlist into the specified file
                    playlistFile.save(this, filename);

                    // report playlist was successfully saved to local storage
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } // end try except
            } // end if playlist file != null
        } // end if a playlist and filename have been supplied

        // this location is only reached if there was a problem during saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // end savePlaylist

    /**
     * Keeps the instance field and the stored status in step. broadcastError reads the field, and
     * the static queries read the stored copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    } // end setStatus

    private void broadcastPlaylistSaved(String filename) {
        Intent resultsIntent = new Intent();
        resultsIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultsIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultsIntent);
    } // end broadcastPlaylistSaved

    private void putStatus(String statusName, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusName, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        } // end if preferences != null
    } // end putStatus

    /**
     * Sends the current status as the reason, so callers set the error status first. Filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultsIntent = new Intent();
        resultsIntent.setAction(BROADCAST_ERROR);
        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultsIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultsIntent.putExtra(EXTRA_FILENAME, filename);
        } // end if filename != null
        if (playlistId != null) {
            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } // end if playlistId != null
        broadcastManager.sendBroadcast(resultsIntent);
    } // end broadcastError

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    } // end getLoadedPlaylist


    /**
     * These read the stored status, not the instance field, so they work without a running
     * service.
     */
    static boolean isExpanding(ContextWrapper targetContextWrapper) {
        return readStatus(targetContextWrapper) == PlaylistStatus.EXPANDING;
    } // end isExpanding

    static boolean isLoadingOrExpanding(ContextWrapper targetContextWrapper) {
        PlaylistStatus status = readStatus(targetContextWrapper);
        return
                status == PlaylistStatus.LOADING
                        ||
                        status == PlaylistStatus.EXPANDING
                ;
    } // end isLoadingOrExpanding

    static boolean isSavingOrExpanding(ContextWrapper targetContextWrapper) {
        PlaylistStatus status = readStatus(targetContextWrapper);
        return
                status == PlaylistStatus.SAVING
                        ||
                        status == PlaylistStatus.EXPANDING
                ;
    } // end isSavingOrExpanding


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end onCreate

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled. Any expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) { // don't interrupt saving
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                // mark the running file operation as cancelled
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        } // end if status != saving (don't interrupt saving)
        if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    } // end onDestroy

    @Override
    protected void onHandleIntent(Intent receivedIntent) {
        if (receivedIntent != null) {
            final String action = receivedIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long maxAge;
                Playlist playlist = null;

                // Set before the filename check, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = receivedIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; newLoadIntent always passes 0.
                maxAge = receivedIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // attempt to load the playlist from storage
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading, so a playlist that loaded fully is still dropped if
                    // cancel arrived meanwhile.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled())
                                    ||
                                    (playlistExpander != null && playlistExpander.isCancelled())) {
                        // task was cancelled, or file was cancelled, or expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent resultsIntent = new Intent();
                            resultsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful, uncancelled
                            // load.
                            loadedPlaylist = playlist;
                            resultsIntent.putExtra(EXTRA_FILENAME, filename); // send filename as loading handle
                            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultsIntent);
                        } // end if playlist != null to send broadcast
                        return;
                    } // end if playlist != null

                    // this location is only reached if loading failed

                    Intent resultsIntent = new Intent();
                    resultsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why loading failed, e.g. STALE or NOT_FOUND.
                    resultsIntent.putExtra(EXTRA_STATUS, status.name());
                    resultsIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultsIntent);
                    return;
                } // end if filename not null
                // no filename to load from
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } // end if ACTION_LOAD intent

            else if (ACTION_EXPAND.equals(action)) {
                final Playlist srcPlaylist;
                final String srcPlaylistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared playlist; without a prior load it ends
                // with ERROR_EXPANDING and no id.
                srcPlaylist = loadedPlaylist;
                if (srcPlaylist != null) {
                    srcPlaylistId = srcPlaylist.id;
                    // All four ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    filesResId = receivedIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = receivedIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = receivedIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = receivedIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = receivedIntent.getStringExtra(EXTRA_FILENAME);
                    // Requested only with a non-empty filename; savePlaylist rejects a null one
                    // with ERROR_SAVING.
                    saveAfterExpanding =
                            ! "".equals(filename)
                            &&
                            receivedIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } // end if cancelled

                    // build the expanded playlist
                    else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (playlistExpander != null) {
                                // get the arrays of entries needed to expand the playlist from resources
                                String[] fileRandomStrings = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.creator = srcPlaylist.creator;
                                playlistExpander.info = srcPlaylist.info;
                                playlistExpander.annotation = srcPlaylist.annotation;
                                playlistExpander.location = srcPlaylist.location;
                                playlistExpander.path = srcPlaylist.folder;

                                // Entries are built from the four resource arrays, with header
                                // fields copied from the source playlist.
                                expandedPlaylist = playlistExpander.addTracks(fileRandomStrings, titles, descriptions, trackTypes).build();
                            } // end if playlistExpander != null
                        }
                    } // end if srcPlaylist != null (so playlist is not null)

                    // expansion was cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent resultsIntent = new Intent();
                            resultsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before saving, so this save, and any later ACTION_SAVE,
                            // writes the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultsIntent);
                        }

                        // if the service intent to expand playlist requested that the expanded
                        // playlist be saved after it is expanded
                        if (saveAfterExpanding) {
                            // save the expanded playlist into the given filename
                            savePlaylist(expandedPlaylist, filename);
                        } // end if saveAfterExpanding
                        return;
                    } // end if expandedPlaylist != null

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                } // end if srcPlaylist != null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } // end if ACTION_EXPAND intent

            else if (ACTION_SAVE.equals(action)) {
                String filename;
                // Saves whatever playlist is shared at this moment; if none is loaded the result
                // is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = receivedIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } // end if ACTION_SAVE intent

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } // end if ACTION_CANCEL intent

        } // end if received Intent != null
    } // end onHandleIntent

    @Override
    // received an intent from the service start
    public int onStartCommand(Intent receivedIntent, int flags, int startId) {
        if (receivedIntent != null) {
            // Runs on the main thread before the intent is queued. A cancel therefore takes effect
            // while an earlier intent is still running in onHandleIntent.
            if (ACTION_CANCEL.equals(receivedIntent.getAction())) {
                // cancel loading and mark as cancelled
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } // end if playlistFile != null

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                } // end if playlistExpander != null

                // The cancelled flag is never reset; only a new service instance starts
                // uncancelled.
                stopSelf();
            } // end if receivedIntent is an intent to cancel
        } // end if receivedIntent != null
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(receivedIntent, flags, startId);
    } // end onStartCommand

} // end Radio97561_PlaylistManager class
