/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each step both as a status kept in private SharedPreferences and as a local
 * broadcast. A LOAD reads a file through a PlaylistLoader and rejects it if it is too old; an
 * EXPAND rebuilds the current playlist with tracks from four string-array resources; a SAVE writes
 * the current playlist. The static currentPlaylist links these steps: it is set just before the
 * loaded or expanded broadcast goes out, and EXPAND and SAVE read it. A CANCEL intent is handled
 * in onStartCommand on the main thread, which sets flags and loader or expander state that the
 * worker checks after each step.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.galravik.unitedkingdomradio.Playlist.PlaylistExpander;
import com.galravik.unitedkingdomradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97554_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so receivers must match the full string.
     */
    private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.";
    /**
     * Static, so it is shared across service instances and read by EXPAND and SAVE;
     * broadcastLoaded and broadcastExpanded set it before sending.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

    public Radio97554_PlaylistManager() {
        super("Radio97554_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which tests maxAgeMilliSecs > 0, so
     * these loads accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio97554_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Reads the status last written by setStatus in any instance, so other components can poll it;
     * it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if ((intent != null) && ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                // asks a running load or save to stop
                this.playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels a loader that is still reading or
            // writing and an expander that is still working.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // The status is stored before any work starts, so isLoadingOrExpanding reports
                // LOADING to callers while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                // The one-day default applies only when the extra is missing. For example,
                // 86400000 ms means a file saved two days ago is treated as STALE.
                maxAgeMilliSecs = intent.getLongExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the null test, so a cancelled load reports
                    // CANCELLED_LOADING instead of any status loadPlaylist left behind.
                    if (this.cancelled || (((this.playlistStore != null) && (this.playlistStore.isCancelled()))) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The broadcast carries whatever status loadPlaylist set, such as STALE
                        // for an old file or NOT_FOUND for a missing one.
                        broadcastNotLoaded(filename);
                    } else {
                        broadcastLoaded(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works only on the static playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first; otherwise it reports ERROR_EXPANDING
                // with no filename or id.
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // All four ids default to 0 when absent, and each one is passed straight to
                    // getStringArray, so the intent must carry all four.
                    int fileNamesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check, so with the flag set the
                    // later savePlaylist call reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(playlistFilename)) && intent.getBooleanExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // This catches a CANCEL that arrived before expansion began, and returns
                    // before any expander is created.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] fileNames = res.getStringArray(fileNamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes the original's id, name and metadata, so the
                                // rebuilt playlist keeps them and the original's folder becomes
                                // its path.
                                this.playlistExpander.creator = originalPlaylist.creator;
                                this.playlistExpander.info = originalPlaylist.info;
                                this.playlistExpander.annotation = originalPlaylist.annotation;
                                this.playlistExpander.location = originalPlaylist.location;
                                this.playlistExpander.path = originalPlaylist.folder;
                                // This runs on the worker thread; cancel() from onStartCommand or
                                // onDestroy can interrupt it, and the check below looks for that
                                // first.
                                playlist = this.playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expansion before the receivers do, and it gets
                        // the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The save happens after the expanded broadcast, so its status
                            // (SAVING, then SAVED or ERROR_SAVING) replaces EXPANDED in the stored
                            // status.
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist changes the status
                // straight from SAVING to ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running when the service is destroyed, so
        // the file write is not cut off; a read or other write is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistStore != null) && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
                this.playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.playlistExpander != null) && (this.playlistExpander.isAddingTracks() || this.playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING, and the error broadcast
     * carries the filename only when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the field so that onStartCommand and onDestroy can mark it
        // CANCELLED during the write.
        this.playlistStore = new PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null unless the file loaded without cancellation or failure and is within the age
     * limit; otherwise the status explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.playlistStore = new PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // The clock is read before loading, and the file's timestamp is then subtracted.
                // For example, 100000000 - 10000000 = 90000000 ms, which is more than one day
                // (86400000), so the result is STALE.
                long offset = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed())) {
                    offset -= this.playlistStore.timestamp;
                    // A negative offset, meaning a timestamp later than now, is also treated as
                    // STALE.
                    if ((maxAgeMilliSecs > 0) && ((offset < 0) || (offset > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before broadcastLoaded updates the current playlist and
                    // notifies the receivers.
                    AudioService.onPlaylistLoaded(playlist);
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

    /**
     * The field feeds this instance's broadcasts and onDestroy; the preference feeds the static
     * getters used by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver calling getCurrentPlaylist gets
        // this playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, which receivers can turn back into the
        // enum with PlaylistStatus.valueOf.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", this.status.name());
        // A null filename or id is left out of the intent instead of being stored as null, so
        // receivers should test whether the extra is present.
        if (filename != null) {
            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        // A null playlist sends nothing and leaves the current playlist unchanged.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; the saved playlist is the one receivers can read through
        // getCurrentPlaylist.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
}
