/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, and keeps the result in
 * one static field that other components read through the static accessors. Callers send intents
 * whose action picks a branch in onHandleIntent. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so getStatus and its helpers can report
 * progress without a service instance. Results go out as local broadcasts. Expand and save work on
 * whatever an earlier load or expand left in loadedPlaylist, and a cancel request is caught in
 * onStartCommand, which sets flags that the worker checks.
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

public class Radio97583_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFERENCES_PLAYLIST_MANAGER = "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";

  /**
   * Equals 24 hours, and applies only when a load intent has no max-age extra; createLoadIntent
   * always supplies 0.
   */
  private static final long DEFAULT_FILE_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load and save so a cancel request can reach whichever loader is running now.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so a loaded playlist outlives the service instance that produced it and stays
   * available to later requests in the same process.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  public Radio97583_PlaylistManager() {
    super("Radio97583_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio97583_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The field is set first, so a broadcast built right after this call carries the new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(PREFERENCE_STATUS, status);
  }

  /**
   * commit writes synchronously, so getStatus called from elsewhere sees the value as soon as this
   * returns.
   */
  private void persistStatus(String prefName, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(prefName, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
   * failed. In the cancelled or failed case the status is left as LOADING. The time is taken
   * before reading, so age is measured from the request: with a max age of 86400000 and a
   * timestamp 90000000 ms before now, the age exceeds the limit and the status becomes STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        boolean loaderCancelled = loader.isCancelled();
        boolean interrupted = loader.hasFailed();
        if (!loaderCancelled && !interrupted) {
          long age = now - loader.timestamp;
          // A non-positive max age accepts a saved playlist of any age.
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent stores it and sends the
            // loaded broadcast.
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

  /**
   * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
   * broadcast. On success, the method returns before reaching that tail.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field so a cancel arriving during the write targets this loader,
      // though onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Receivers learn which failure happened from the status name. The filename and playlist id are
   * attached only when present.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reads the persisted value, so the result can come from an earlier process, for example LOADING
   * left behind if the process died mid-load. valueOf throws if the stored text does not match a
   * constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast helper can rely on this
    // manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel requests are handled here so they reach work already running in onHandleIntent.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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

  @Override
  public void onDestroy() {
    // A loader is not cancelled while the status is SAVING, so a write in progress is left to
    // finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default applies only to intents built without createLoadIntent.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FILE_MAX_AGE_MILLISECS);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // An expander left over from an earlier expand in this instance can also mark the load
          // as cancelled.
          if (!cancelled &&
              ((loader == null) || !loader.isCancelled()) &&
              ((expander == null) || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on a successful, uncancelled load. A failed
                // load keeps the previous one.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
              // when the loader failed without an exception.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean savePlaylist = false;
        // Expansion works only on a playlist that an earlier load or expand has stored.
        Playlist playlist = loadedPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;

        // Every resource id defaults to 0, so callers must supply all four string-array ids for
        // getStringArray to find them.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename also passes this test. If saving was requested, savePlaylist then
        // rejects it and reports ERROR_SAVING.
        if (!"".equals(filename)) {
          savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the metadata of the loaded playlist so the expanded one keeps its creator,
              // info, annotation, location and folder.
              expander.creator = playlist.creator;
              expander.info = playlist.info;
              expander.annotation = playlist.annotation;
              expander.location = playlist.location;
              expander.path = playlist.folder;
              // The four arrays are passed in the order files, titles, descriptions, track types.
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Cancellation is checked after build, so a cancel during expansion throws away whatever
        // was built.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one, so a later ACTION_SAVE writes the
            // expanded version.
            loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // The save runs only after the expanded broadcast has been sent, so receivers hear of
          // expansion before saving starts.
          if (savePlaylist) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever loadedPlaylist holds now, which may be the loaded or the expanded
        // version.
        savePlaylist(loadedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Replaces the shared playlist without changing the recorded status or sending a broadcast.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * The action and broadcast names begin with this prefix. The extra keys do not.
   */
  public static String getActionPrefix() {
    return "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.";
  }
}
