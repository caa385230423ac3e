/*
 * Loads, expands and saves playlists on a worker thread, one request at a time, and keeps the
 * latest result in a static field that other components read through getCurrentPlaylist. Each step
 * records a PlaylistStatus in a volatile field and also in a private SharedPreferences file, so
 * static helpers such as isLoadingOrExpanding can check progress from any ContextWrapper. Results
 * go out as local broadcasts: loaded, not loaded, expanded, saved, or a general error that carries
 * the status name. A CANCEL intent is caught in onStartCommand on the main thread, which sets
 * flags, cancels the active loader or expander and stops the service; the worker checks those
 * flags after each long step. EXPAND and SAVE work on the static current playlist, so a LOAD or a
 * call to setCurrentPlaylist has to come first.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to a single worker thread in arrival order, so each instance
 * runs only one load, expand or save at a time, while onStartCommand and onDestroy run on the main
 * thread and touch the same volatile fields.
 */
public class Radio97565_PlaylistManager extends IntentService
{
    /**
     * Static, so a loaded playlist outlives this service instance, which IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; every broadcast method dereferences it, so no handler may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread; volatile makes
     * the write visible across those threads.
     */
    private volatile boolean cancelled = false;

    /**
     * Copy of the last status passed to setStatus; broadcasts read it for the STATUS extra, and
     * onDestroy reads it so it does not interrupt a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and by each save, so a cancel from the main thread always reaches the
     * loader that is currently running.
     */
    private volatile Playlist.PlaylistLoader fileLoader = null;

    /**
     * Holds the expander from the latest EXPAND request, so onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The name is given to IntentService for its worker thread.
     */
    public Radio97565_PlaylistManager() {super("Radio97565_PlaylistManager");}

    /**
     * Sets a maximum age of 0, which makes loadPlaylist skip the staleness check; the 86400000 ms
     * default in onHandleIntent applies only when this extra is missing.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.LOAD", null, context, Radio97565_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    //  Runs on the worker thread.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Stays null for a stale, cancelled, failed or throwing load; onHandleIntent reports that
        // as "not loaded" unless a cancel flag is set.
        Playlist playlist = null;

        // Stored in the field before loading starts, so a CANCEL that arrives during the load can
        // mark this loader cancelled.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null)
        {
            try
            {
                // Taken before the load, so the file's age is measured from the start of the
                // request rather than from its end.
                long now = System.currentTimeMillis();
                
                fileLoader.load(this, filename);

                //  It is possible the loader was cancelled before it completed loading.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
                {
                    //  A positive maximum age rejects a file that is older than it.
                    long pauseMilliSecs = now - fileLoader.timestamp;

                    // A negative age means the timestamp is in the future, which also counts as
                    // stale. Example: maxAge 86400000 and a file modified 25 h ago gives 90000000
                    // > 86400000, so STALE. A max age of zero or less skips the check.
                    if (maxAgeMillis > 0 && (pauseMilliSecs < 0 || pauseMilliSecs > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh and complete load produces a playlist; AudioService is told
                        // about it before onHandleIntent replaces currentPlaylist and broadcasts.
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Every status change goes through here, so the volatile field and the stored copy stay in
     * step.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;

        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(final String key, PlaylistStatus value)
    {
        // Must match the file name used in readStatus.
        SharedPreferences settings = getSharedPreferences("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so by the time a broadcast follows setStatus,
                // readers of the preferences already see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the first request;
     * otherwise it parses the stored enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    /**
     * Ends with a dot; the preferences file name used by saveStatus and readStatus is this same
     * string without the trailing dot.
     */
    public static String getPreferencesPrefix() {return("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.");}

    private static final String PREF_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {return(currentPlaylist);}
    
    static void setCurrentPlaylist(final Playlist playlist) {currentPlaylist = playlist;}
    
    /**
     * Reads the stored status rather than the instance field, so it works from any component
     * without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {return(readStatus(context) == PlaylistStatus.EXPANDING);}
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);    
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //  Runs on the main thread.
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained on the main thread before any intent reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    //  Runs on the main thread.
    @Override
    public void onDestroy()
    {
        //  A save in progress is left to complete; otherwise a busy loader is cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting()))
            {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled even while a save is running.
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    //  Runs on a worker thread.
    //
    //  Note that the status is written out to SharedPreferences so that other
    //  components can see if the playlist is loading, expanding or saving.
    //
    //  Note too that a static field holds the current playlist.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time, after onStartCommand has already handled any CANCEL.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty filename still
                // passes through LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; createLoadIntent always overrides it with 0.
                final long maxAge = intent.getLongExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    //  Note that if an exception occurs, null will be returned from the loadPlaylist method.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    //  Check to see if the load process was cancelled while it ran.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            // Reuses the local intent variable for the outgoing broadcast; the
                            // incoming intent is no longer needed.
                            intent = new Intent();

                            //  Set the intent so that it matches to the receiver.
                            intent.setAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            // Set the categories of the receiver
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            //  Set the current playlist.
                            setCurrentPlaylist(loadedPlaylist);

                            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
                            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);


                            broadcastManager.sendBroadcast(intent);
                        }
                    }

                    else
                    {
                        // The STATUS extra tells receivers the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        intent = new Intent();

                        intent.setAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(intent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the static field, so a concurrent setCurrentPlaylist cannot switch
                // playlists partway through an expansion.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null)
                {
                    final String currentPlaylistId = playlistToExpand.id;
                    // All four resource IDs default to 0 when their extras are absent, so callers
                    // must supply every one for getStringArray to find the arrays.
                    final int filesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
                    // Example: with the flag set and a null filename this is true, and
                    // savePlaylist then rejects the null name with ERROR_SAVING; an empty filename
                    // makes it false.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A cancel that comes before the expansion starts returns here, without
                    // creating an expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before any work, so a CANCEL can reach it while
                            // tracks are being added.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            if (expander != null)
                            {
                                //  Load all the String arrays that describe the filenames, titles and other
                                //  details of the playlist to be expanded.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                //  Copy the header details of the current playlist.
                                expander.creator = playlistToExpand.creator;
                                expander.info = playlistToExpand.info;
                                expander.annotation = playlistToExpand.annotation;
                                expander.location = playlistToExpand.location;
                                expander.path = playlistToExpand.folder;

                                // The four arrays are passed in matching order: files, titles,
                                // descriptions, then track types.
                                expandedPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    //  Note that the expansion may be cancelled while it runs.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            intent = new Intent();

                            // Sets the action that the filter must match
                            intent.setAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            // Set the categories of the receiver
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            //  Set the current playlist.
                            setCurrentPlaylist(expandedPlaylist);    //  Replaces currentPlaylist.

                            intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(intent);
                        }

                        // Runs after the EXPANDED broadcast, moving the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is neither filename nor id to report, so both
                    // extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }

            else if ("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.SAVE".equals(action))
            {
                // Stored right away, so an onDestroy during the save leaves the loader running;
                // savePlaylist sets SAVING again.
                setStatus(PlaylistStatus.SAVING);

                // If no playlist has been loaded this is null, and savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }

            else if ("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.CANCEL".equals(action))
            {
                //  Handled by onStartCommand.
            }
        }
    }

    /**
     * Shared by SAVE and by expand-then-save. Success returns early; a null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        //  Note that playlist may be null here so be prepared to react accordingly.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // A new loader wrapping the playlist replaces fileLoader, so a later cancel or
            // onDestroy acts on this save.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null)
            {
                try
                {
                    fileLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    //  Runs on the main thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.action.CANCEL".equals(action))
            {
                // Set before the loader and expander are cancelled, so onHandleIntent's checks see
                // the cancellation whichever flag it reads first.
                cancelled = true;
                
                if (fileLoader != null)
                {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Requests a stop once the flags are set, so the worker thread finds them at its
                // next check.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when known,
     * so receivers can tell a load or save error from an expand error.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            errorIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The filename is always non-empty here, because savePlaylist checks it before a save can
     * succeed.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent expandedIntent = new Intent();

        //  Sets the action that the filter must match
        expandedIntent.setAction("com.galravik.unitedkingdomradio.Radio97565.PlaylistManager.broadcast.PLAYLIST_SAVED");
        //  Set the categories of the receiver
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        expandedIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(expandedIntent);
    }
}
