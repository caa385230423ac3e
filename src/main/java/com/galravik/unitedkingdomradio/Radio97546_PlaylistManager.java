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
 * Handles background tasks for loading, expanding or saving playlists
 * in another thread from the rest of the app.
 */
public class Radio97546_PlaylistManager extends IntentService
{
  // ------------------------------------------------------------------------
  // REGION: Constants
  // ------------------------------------------------------------------------

  // Action Intent Filters that we respond to
  private static final String ACTION_LOAD   = getActionPrefix()+"action.LOAD";
  private static final String ACTION_SAVE   = getActionPrefix()+"action.SAVE";
  private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
  private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

  // Action Intents that we broadcast back to the interested receivers
  private static final String ACTION_PLAYLIST_LOADED         = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED         = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED          = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED       = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_MANAGER_ERROR  = getActionPrefix()+"broadcast.ERROR";

  // Extras (their prefix differs from the action prefix)
  private static final String EXTRA_PREFIX                   = "com.galravik.unitedkingdomradio.PlaylistManager.";
  private static final String EXTRA_FILENAME                 = EXTRA_PREFIX+"extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX+"extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX+"extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX+"extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

  // Shared preferences file and key for the stored status
  private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97546.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  // ------------------------------------------------------------------------
  // REGION: Members
  // ------------------------------------------------------------------------

  private volatile Playlist.PlaylistLoader   loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled = false;
  /**
   * This field is static, so it outlives a single service instance and is shared with every caller
   * of getPlaylist. Broadcasts carry only the filename and id, not the playlist itself.
   */
  private static Playlist loadedPlaylist = null;

  // ------------------------------------------------------------------------
  // REGION: Other status related fields
  // ------------------------------------------------------------------------

  // Local Broadcast Manager is used for communicating with the Activities
  // visible to the user
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // ------------------------------------------------------------------------
  // REGION: Constructors
  // ------------------------------------------------------------------------

  public Radio97546_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Radio97546_PlaylistManager");
  }

  // ------------------------------------------------------------------------
  // REGION: Load Handling Methods
  // ------------------------------------------------------------------------

  /**
   * Send an intent to the {@link Radio97546_PlaylistManager}
   * to tell it to load a playlist file.
   *
   * @param context the parent context
   * @param filename the filename to load
   * @return an Intent you can pass to {@link android.app.Activity#startService(android.content.Intent)} or {@link android.content.ContextWrapper#startService(android.content.Intent)}
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio97546_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the age check. Without this extra, onHandleIntent defaults to
    // 86400000 ms (24 h).
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the playlist file from the specified filename,
   * unless it is older than maxAge milliseconds.
   * @param maxAge the maximum number of milliseconds
   *               the playlist file is allowed to be.
   *               If it is older than this, the playlist
   *               will not be loaded and {@link PlaylistStatus#STALE}
   *               will be set instead.
   *               Pass zero or negative to allow any playlist file age.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge)
  {
    // The loader is kept in a field so that onDestroy and onStartCommand can mark it cancelled.
    loader = new Playlist.PlaylistLoader();
    if( loader == null )
      return null;

    Playlist playlist = null;

    try
    {
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      // The file is read only when the loader is neither cancelled nor failed. Otherwise null is
      // returned and the status stays LOADING.
      if(!loader.isCancelled() && !loader.hasFailed())
      {
        // Example: with maxAge 86400000, a timestamp 90000000 ms before now is STALE. A negative
        // age (timestamp ahead of the clock) is also STALE.
        final long age = now - loader.timestamp;

        if( maxAge <= 0 ) // no limit on loading
        {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else // we are checking max age of playlist file
        {
          if ((age < 0) || (age > maxAge))
          {
            setStatus(PlaylistStatus.STALE); // file is too old (or future date?)
          }
          else // file is not too old!
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }

      }
    }
    catch(final FileNotFoundException fnf)
    {
      // FileNotFoundException must be caught before IOException because it is a subclass; the
      // other order does not compile.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    // The result is null on stale, missing, failed or cancelled loads. The status says which.
    return playlist;
  }

  /**
   * Requests the status to be updated in the shared preferences so that
   * we have persisted a record of the last status.
   * @param status the new status to store
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    // commit() writes synchronously, so a getStatus call made right after this one sees the new
    // value.
    putStatus(STATUS_KEY, status);
  }

  // ------------------------------------------------------------------------
  // REGION: Error Handling
  // ------------------------------------------------------------------------

  /**
   * Sends an error broadcast intent with the current status
   * containing the given filename and/or playlistId.
   * @param filename the filename in question
   * @param playlistId the id of the playlist in question
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // This reads the status field, so callers must call setStatus before broadcasting an error.
    i.putExtra(EXTRA_STATUS, status.name());

    if( filename != null )
      i.putExtra(EXTRA_FILENAME, filename);

    if( playlistId != null )
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(i);
  }

  // ------------------------------------------------------------------------
  // REGION: Save Handling Methods
  // ------------------------------------------------------------------------
  /**
   * Saves the supplied playlist object to the given filename.
   * Sends broadcast intents with ACTION_SAVED and ACTION_ERROR
   * depending on the result.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // Null or empty input is rejected with ERROR_SAVING; a SAVE with no loaded playlist ends here.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // This replaces any earlier loader. While the status is SAVING, onDestroy does not cancel it.
    loader = new Playlist.PlaylistLoader(playlist);
    if( loader == null )
      return;

    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistSaved(final String filename)
  {
    final Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  // ------------------------------------------------------------------------
  // REGION: Status Handling Methods
  // ------------------------------------------------------------------------

  static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // This is static and reads the persisted value, so components outside this service can query
    // the state. If no key has been stored, the result is UNKNOWN.
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(
      PREFS_NAME, MODE_PRIVATE);

    if(prefs != null)
    {
      final String key = STATUS_KEY;
      if( prefs.contains(key) )
      {
        final String statusName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
        // The stored string must be a PlaylistStatus constant name; putStatus only ever writes
        // status.name().
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }

  private void putStatus(final String key, final PlaylistStatus status)
  {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if(prefs != null)
    {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if(prefsEditor != null)
      {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns whether the stored status is {@link PlaylistStatus#EXPANDING}.
   * @param contextWrapper passed to {@link com.galravik.unitedkingdomradio.Radio97546_PlaylistManager#getStatus(android.content.ContextWrapper)}
   * @return true if expanding, false if not expanding
   */
  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns whether the stored status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
   * @param contextWrapper passed to {@link com.galravik.unitedkingdomradio.Radio97546_PlaylistManager#getStatus(android.content.ContextWrapper)}
   * @return true if loading or expanding, false if not
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns whether the stored status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
   * @param contextWrapper passed to {@link com.galravik.unitedkingdomradio.Radio97546_PlaylistManager#getStatus(android.content.ContextWrapper)}
   * @return true if saving or expanding, false if not
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  // ------------------------------------------------------------------------
  // REGION: Other Playlist State Methods
  // ------------------------------------------------------------------------
  /**
   * Stores the given playlist in the local static field.
   */
  static void setPlaylist(final Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  static Playlist getPlaylist()
  {
    return loadedPlaylist;
  }


  // ------------------------------------------------------------------------
  // REGION: Getters
  // ------------------------------------------------------------------------

  public static String getActionPrefix()
  {
    return "com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.";
  }

  // ------------------------------------------------------------------------
  // REGION: Lifecycle Callbacks
  // ------------------------------------------------------------------------

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path in this class uses this manager, so it must be set before any intent is
    // handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left running; only a loading or saving loader under any other status
    // is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null))
    {
      if (loader.isReading() || loader.isWriting())
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding()))
    {
        expander.cancel();
    }

    super.onDestroy();
  }

  // ------------------------------------------------------------------------
  // REGION: Main Service logic
  // ------------------------------------------------------------------------
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // A null intent is ignored and no status is written.
    if (intent == null)
      return;

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before validation so that isLoadingOrExpanding reports true for the
      // whole request.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if((filename != null) && !"".equals(filename))
      {
        final Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked only after loadPlaylist returns, so a playlist that was already
        // read is discarded with CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && (expander.isCancelled())) )
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          if( playlist != null )
          {
            if (playlist != null)
            {
              final Intent i = new Intent();
              i.setAction(ACTION_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is set before the broadcast so that receivers calling getPlaylist
              // get this object.
              loadedPlaylist = playlist; // static field used to pass the playlist object
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          }
          else
          {
            final Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
            // the loader stopped without reading.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    }

    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist from the last load or expand, so one of those must have
      // completed first.
      final Playlist currentPlaylist = Radio97546_PlaylistManager.getPlaylist();
      if( currentPlaylist != null )
      {
        // The id is kept for the error broadcast.
        final String playlistIdIfError = currentPlaylist.id;

        // All four array resource ids must be supplied. The default 0 is not a valid resource id,
        // and getStringArray throws Resources.NotFoundException for it.
        final int filesArray       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesArray      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesArray  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filenameIfSaving = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = (!("".equals(filenameIfSaving)) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist expandedPlaylist = null;
        // The cancel flag is checked once, before expansion starts.
        final boolean cancelledBeforeExpanding = cancelled;
        if (cancelledBeforeExpanding)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
        }
        else if (currentPlaylist != null)
        {
          final Resources resources = getResources();
          if( resources != null )
          {
            // The expander is kept in a field so that onDestroy and onStartCommand can cancel it.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (expander != null)
            {
              final String fileStrings[] = resources.getStringArray(filesArray);
              final String titleStrings[] = resources.getStringArray(titlesArray);
              final String descriptionStrings[] = resources.getStringArray(descriptionsArray);
              final String trackTypeStrings[] = resources.getStringArray(trackTypesArray);

              // The expander is built from id and title only, so the remaining playlist metadata is
              // copied over here.
              expander.creator = currentPlaylist.creator;
              expander.info = currentPlaylist.info;
              expander.annotation = currentPlaylist.annotation;
              expander.location = currentPlaylist.location;
              expander.path = currentPlaylist.folder;

              expandedPlaylist = expander.addTracks(fileStrings, titleStrings, descriptionStrings,  trackTypeStrings)
                                         .build();
            } // end condition: expander not null
          } // end condition: we have resources
        }

        if (!cancelledBeforeExpanding && ((expander == null) || !expander.isCancelled()))
        {
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService, the static field and the broadcast all use the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              final Intent i = new Intent();
              i.setAction(ACTION_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // This replaces the static playlist before the broadcast, so later SAVE requests
              // write the expanded version.
              loadedPlaylist = expandedPlaylist; // change the loaded playlist since it has been expanded
              i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }

            // The save runs after the EXPANDED broadcast and moves the status on to SAVING, then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filenameIfSaving);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistIdIfError);
          }
        }
        else if (!cancelledBeforeExpanding)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
        }
      } // end condition: have playlist to expand
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }

    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final Playlist playlist = Radio97546_PlaylistManager.getPlaylist();
      // This saves whatever getPlaylist currently holds.
      savePlaylist(playlist, filename);
    }

    else if (ACTION_CANCEL.equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier intent is still being handled. The cancelled flag is never set back to false in this
    // class.
    if( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
    {
      cancelled = true;
      if( loader != null )
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if( expander != null )
        expander.cancel();
      stopSelf();
    }

    // The CANCEL intent is still queued through super; onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
