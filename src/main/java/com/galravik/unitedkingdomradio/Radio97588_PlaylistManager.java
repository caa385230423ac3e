/*
 * Background worker that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, reporting each outcome through local broadcasts. The playlist being
 * worked on lives in a static field shared with the rest of the app, so an EXPAND request works on
 * whatever a LOAD or setCurrentPlaylist last stored, and SAVE writes that same playlist. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, and the
 * static isLoading, isSaving and isExpanding queries read the preferences copy. CANCEL is acted on
 * in onStartCommand on the main thread, which flags the running loader and expander so the worker
 * sees it.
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

public class Radio97588_PlaylistManager extends IntentService {

    /**
     * Shared across instances and threads: LOAD and EXPAND replace it, EXPAND and SAVE read it,
     * and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel the
     * loader that the worker thread created; each load or save replaces it with a new one.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status last persisted; broadcastError sends its name, so setStatus
     * must run before every broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; once true, every later LOAD or EXPAND handled by this instance
     * ends with a cancelled status.
     */
    private volatile boolean cancelled;

    public Radio97588_PlaylistManager() {
        super("Radio97588_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which disables the staleness check in
     * loadPlaylist, so a stored file is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.LOAD", null, context, Radio97588_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file with a new loader and returns its playlist only when the read neither failed
     * nor was cancelled and the data is recent enough; otherwise it returns null with the status
     * set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a failed or cancelled
     * read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // read rather than its end.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled()
                        && !playlistIo.hasFailed()) {
                    long loaded = playlistIo.timestamp;
                    // Example: with maxAgeMillis 86400000, a file stamped 90000000 ms before now
                    // gives STALE; a negative age, from a timestamp later than now, also gives
                    // STALE.
                    long age = now - loaded;
                    // a non-positive maximum age disables the staleness check
                    if ((maxAgeMillis <= 0)
                            || ((age >= 0)
                                && (age <= maxAgeMillis))) {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even one that
     * has stopped; a missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null)
                && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names used in this class, but not of the extra
     * keys, which lack the Radio97588 part.
     */
    public static String getActionPrefix() {
        return "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED on success; a null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING with an ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null)
            && (filename != null)
            && !"".equals(filename)) {
            boolean saved = false;
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, filename);
                // saved becomes true only after save returns, so an exception leaves it false and
                // leads to the error branch below.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is written with commit, a synchronous write, so the static queries see it as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        persistStatus("STATUS", s);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(final String name, final PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(name, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name together with whichever of filename and playlist id are
     * non-null; callers set the failure status first because it is read here.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the in-memory field, so they need no running
     * service and accept any context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ( (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ( (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * The broadcast manager must exist before any request is handled, since every outcome is
     * reported through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still reading or writing is marked CANCELLED unless the status is SAVING, so a save
     * in progress is left to finish; a running expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistIo != null)
                    && ((playlistIo.isReading())
                        || (playlistIo.isWriting()) )) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( (expander != null)
                && ( (expander.isAddingTracks())
                    || (expander.isBuilding()) ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and chooses the branch by the
     * intent's action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // from here until an outcome status replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a maximum age of 86400000 ms, one day;
                // createLoadIntent always passes 0 instead.
                long maxAgeMillisecs =
                    intent.getLongExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L
                            );
                if (filename != null
                    && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is dropped with CANCELLED_LOADING.
                    if ((cancelled)
                            || ((playlistIo != null)
                                && (playlistIo.isCancelled()))
                            || ((expander != null)
                                && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        return;
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra carries what loadPlaylist left, for example NOT_FOUND or STALE.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND rebuilds currentPlaylist from four string-array resources whose ids come
                // in the intent, carrying over the id, name, creator, info, annotation, location
                // and folder.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; a null filename passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ( (!"".equals(filename))
                                && (intent.getBooleanExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) );
                    // A cancel that arrived before this point ends the request before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = unexpandedPlaylist.creator;
                                expander.info = unexpandedPlaylist.info;
                                expander.annotation = unexpandedPlaylist.annotation;
								expander.location = unexpandedPlaylist.location;
								expander.path = unexpandedPlaylist.folder;
                                // If CANCEL arrives while this runs, the expander's cancelled
                                // state is checked below before the result is used.
                                playlist
                                    = expander.addTracks(trackFiles,
                                        trackTitles,
										trackDescriptions,
                                        trackTypes)
											.build();
                            }
                        }
                    }
                    // A cancelled expansion is reported as cancelled even when build returned a
                    // playlist.
                    if ((expander != null)
                            && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs within this same request, after the EXPANDED broadcast,
                        // and replaces the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding == true) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if ("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; because it saves the static currentPlaylist, a
                // SAVE queued after an EXPAND writes the expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME"));
            } else if ("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks for the service to stop, and onDestroy then runs its own
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
