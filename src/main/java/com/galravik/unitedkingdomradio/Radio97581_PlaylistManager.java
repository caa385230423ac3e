/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as an in-process local broadcast. Every step records a PlaylistStatus twice: in a
 * volatile field for this instance, and in shared preferences, which the static getStatus helpers
 * read from any component. A load stores its result in the static loadedPlaylist. Expand rebuilds
 * that playlist from four string-array resources, replaces it, and can then save it. Save writes
 * whatever is stored there, so expand and save depend on an earlier successful load. Cancel
 * intents are acted on in onStartCommand, on the main thread, rather than waiting behind the work
 * in progress.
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

/**
 * An {@link android.app.IntentService} subclass for managing a playlist in
 * the background.
 */
public class Radio97581_PlaylistManager extends IntentService
{
  /**
   * Shared-preferences file holding the persisted status; putStatus writes it and getStatus reads
   * it.
   */
  static final String PREF_NAME = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager";
  static final String TAG_PREFIX = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.";
  /**
   * Key under which the status enum's name() is stored.
   */
  static final String PREF_KEY_STATUS = "STATUS";

  /**
   * Request actions handled in onHandleIntent; CANCEL takes effect in onStartCommand and is
   * ignored when it reaches onHandleIntent.
   */
  static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.action.CANCEL";

  /**
   * Result broadcasts, all sent through LocalBroadcastManager, so only receivers in this app's
   * process get them.
   */
  static final String ACTION_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_ERROR = "com.galravik.unitedkingdomradio.Radio97581.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys used by both request intents and result broadcasts; FILENAME, STATUS and
   * PLAYLIST_ID travel back to receivers.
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

  // One day
  static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so it outlives each service instance (an IntentService stops once its queue is empty);
   * expand and save read the playlist an earlier load stored here.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Last status for this instance, read by broadcastError, the not-loaded broadcast and onDestroy;
   * static callers see only the preferences copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread. It is never reset,
   * so it affects every later intent this instance handles.
   */
  private volatile boolean cancelled;

  /**
   * Replaced by each operation; volatile because onStartCommand and onDestroy cancel them from the
   * main thread while the worker uses them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;


  public Radio97581_PlaylistManager()
  {
    // The name is passed to IntentService, which uses it for its worker thread.
    super("Radio97581_PlaylistManager");
  }


  /**
   * Creates an intent that makes this service load the given playlist file
   * in the background, accepting a playlist of any age.
   *
   * @see android.app.IntentService
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio97581_PlaylistManager.class);
    intent.putExtra(                  EXTRA_FILENAME, fileName);
    // 0 turns the age check off, because loadPlaylist tests age only when the maximum is above
    // zero; without this extra onHandleIntent would fall back to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }



  /**
   * Returns the playlist only when the open neither fails nor is cancelled and the playlist is
   * young enough; otherwise it returns null. It then leaves STALE, NOT_FOUND or ERROR_LOADING, or
   * leaves LOADING unchanged after a failed or cancelled open.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    PlaylistStatus s;
    loader = new Playlist.PlaylistLoader();

    if(loader != null)
    {
      try
      {
        // Get the current time so that the age of the playlist can be determined:
        long currentTimeStampMillisecs = System.currentTimeMillis();

        // Open the playlist for loading
        loader.load(this, fileName);

        // A cancelled or failed open leaves the status unchanged
        if(!loader.isCancelled() && !loader.hasFailed())
        {
          // Check the age of the playlist:
          long age = (currentTimeStampMillisecs - loader.timestamp);
          // With the one-day default (86400000) and a timestamp 90000000 ms old, age > max gives
          // STALE; a timestamp in the future gives a negative age and is also STALE; a max of 0
          // accepts any age.
          if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
            // playlist is still null here, so the caller sends PLAYLIST_NOT_LOADED carrying STALE.
            return playlist;
          }

          // Playlist is not too old to use
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // Hand the freshly loaded playlist to the audio service:
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch(FileNotFoundException e)
      {
        // A missing file gets its own status, so receivers can tell it from other read errors
        // through EXTRA_STATUS.
        s = PlaylistStatus.NOT_FOUND;
      }
      catch(IOException e)
      {
        s = PlaylistStatus.ERROR_LOADING;
        e.printStackTrace();
      }

      // Reached only after one of the catches, each of which assigns s.
      setStatus(s);
    }

    return playlist;
  }


  /**
   * Reads only the persisted status, so it needs just a context and no service instance; UNKNOWN
   * when nothing is stored yet. valueOf throws if the stored text is not an enum name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if(sp != null && sp.contains(PREF_KEY_STATUS))
    {
      ps = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return ps;
  }



  /**
   * Keeps both copies in step: the field for this instance's broadcasts, preferences for the
   * static readers.
   */
  private void setStatus(final PlaylistStatus s)
  {
    status = s;
    putStatus(PREF_KEY_STATUS, s);
  }


  private void putStatus(final String key, final PlaylistStatus s)
  {
    SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if(sp != null)
    {
      SharedPreferences.Editor editor = sp.edit();
      if(editor != null)
      {
        editor.putString(key, s.name());
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }


  /**
   * The same as getStatus: these answer from the persisted value, so any component with a context
   * can poll progress.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus s = getStatus(context);
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }


  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }


  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus s = getStatus(context);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }


  /**
   * A null playlist or a null or empty name skips straight to ERROR_SAVING plus an error
   * broadcast; on success the method returns before that path.
   */
  private void savePlaylist(final Playlist playlist, final String fileName)
  {
    if((playlist != null) && (fileName != null && !"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field so that a cancel can reach it; onDestroy leaves it running
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null)
      {
        return;
      }

      try
      {
        // Write the playlist to file:
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }

    // Reached for invalid arguments or an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }



  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Called when a new intent is delivered. Cancel requests are handled here
   * straight away instead of waiting in the worker queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, final int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel can act while
    // onHandleIntent is still busy with earlier work.
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action))
      {
        // The flag covers checks made after the current step; the loader state and
        // expander.cancel() stop work already in progress.
        cancelled = true;

        if(loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null)
        {
          expander.cancel();
        }

        // Stops the service; onDestroy then cancels any loader or expander still reading, writing
        // or building.
        stopSelf();
      }
    }

    // Queues every intent, including CANCEL, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Called when IntentService is created.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    // The only place broadcastManager is set; every broadcast happens in onHandleIntent, which
    // runs after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  /**
   * Set from the worker thread after a load or expand; read by expand, save and any other caller
   * in the process.
   */
  static void setLoadedPlaylist(Playlist p)
  {
    loadedPlaylist = p;
  }


  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }


  /**
   * Handles each queued intent on the worker thread.
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        // Mark the service as loading before the playlist is opened.
        setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // One day when the extra is absent; createLoadIntent always supplies 0.
        final long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

        if(fileName != null && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, playlistMaxAgeMillisecs);
          // Checked first, so a cancel during the load reports CANCELLED_LOADING even if the
          // playlist loaded. That playlist is not stored, although loadPlaylist has already passed
          // it to AudioService.
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }

          // The loader can also be cancelled through its state, by onStartCommand or onDestroy.
          if(loader != null && loader.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if(expander != null && expander.isCancelled())
          {
            // Here the expander is one left over from an earlier expand by this same instance.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            // null covers STALE, NOT_FOUND, ERROR_LOADING and an unchanged LOADING; receivers tell
            // them apart by EXTRA_STATUS.
            if(playlist != null)
            {
              /*
               * Prepare and send a broadcast that the Playlist has been loaded:
               */
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Stored before the broadcast, so a receiver that calls getLoadedPlaylist gets this
              // playlist.
              setLoadedPlaylist(playlist);

              broadcastIntent.putExtra(Radio97581_PlaylistManager.EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
              /*
               * Prepare and send a broadcast that the Playlist has NOT been loaded:
               */
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Radio97581_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(Radio97581_PlaylistManager.EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(Radio97581_PlaylistManager.EXTRA_FILENAME, fileName);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else
        {
          /*
           * Extras missing or invalid in the intent.
           */
          setStatus(PlaylistStatus.ERROR_LOADING);
          // fileName may be null here; broadcastError then leaves the filename extra out.
          broadcastError(fileName, null);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getLoadedPlaylist();
        final String playlistId;
        final boolean saveAfterExpanding;
        final int descriptionsResId, filesResId, titlesResId, trackTypesResId;
        final String fileName;

        Playlist expandedPlaylist = null;

        // With no earlier successful load in this process there is nothing to expand.
        if(playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        playlistId = playlist.id;

        // The four arrays are passed in parallel to addTracks; each ID defaults to 0 when its
        // extra is missing.
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Needs both the flag and a name other than "". A null name passes this test, and
        // savePlaylist then reports ERROR_SAVING.
        saveAfterExpanding = (("".equals(fileName) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

        if(cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else
        {
          Resources res = playlist != null ? getResources() : null;

          if(res != null)
          {
            // Builds a new Playlist that keeps the loaded playlist's id, name and metadata, with
            // tracks taken from the resource arrays.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if(expander != null)
            {
              expander.creator = playlist.creator;
              expander.info = playlist.info;
              expander.annotation = playlist.annotation;
              expander.location = playlist.location;
              expander.path = playlist.folder;

              // Expand all of the tracks in the loaded Playlist:
              expandedPlaylist = expander.addTracks(
                  res.getStringArray(filesResId),
                  res.getStringArray(titlesResId),
                  res.getStringArray(descriptionsResId),
                  res.getStringArray(trackTypesResId)
              ).build();
            }
          }
        }


        // Cancellation is checked first, so a cancelled expansion reports CANCELLED_EXPANDING even
        // if build returned a playlist.
        if(expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if(expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if(expandedPlaylist != null)
          {
            /*
             * Prepare and send a broadcast that the Playlist has been expanded:
             */
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the stored playlist, so later saves and expands work on the expanded
            // version.
            setLoadedPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // The save runs after the EXPANDED broadcast, and its SAVING and SAVED or ERROR_SAVING
          // statuses overwrite EXPANDED.
          if(saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        // Persisted before the playlist and name are checked; savePlaylist sets SAVING again only
        // when both are valid.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getLoadedPlaylist();
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, fileName);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand()
      }
    }
  }


  public static String getPrefix()
  {
    return TAG_PREFIX;
  }


  /**
   * The status comes from the field, so every caller sets the status before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if(fileName != null)
    {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if(playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }




  /**
   * Called when IntentService is no longer used.
   */
  @Override
  public void onDestroy()
  {
    // A loader saving the playlist is left running. Otherwise, if the loader is still reading or
    // writing, it is cancelled through its state.
    if(status != PlaylistStatus.SAVING)
    {
      if(loader != null)
      {
        if(loader.isReading() || loader.isWriting())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if(expander != null)
    {
      if(expander.isAddingTracks() || expander.isBuilding())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }


}
