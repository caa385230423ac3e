/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks a branch in
 * onHandleIntent; loading and saving go through a Playlist.PlaylistLoader, and expanding through a
 * Playlist.PlaylistExpander. Both are held in volatile fields so that a cancel intent, handled on
 * the main thread in onStartCommand, can reach them. Each step records a PlaylistStatus in a field
 * and in private shared preferences, so the static readStatus helpers see progress without a
 * service instance. A successful load or expand replaces the static currentPlaylist, which expand
 * and save then read, so both need a loaded playlist first.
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
 * An {@link IntentService} subclass for handling playlist loading, expanding and saving requests in
 * a background thread.
 */
public class Radio97543_PlaylistManager extends IntentService {

  /**
   * Static so it outlives each service instance; replaced by broadcastPlaylistLoaded and
   * broadcastPlaylistExpanded, and read by ACTION_EXPAND and ACTION_SAVE.
   */
  private static Playlist currentPlaylist;

  private static final String actionPrefix = "com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.";
  private static final String extraPrefix = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
  /**
   * Preferences file holding the last status name under STATUS_KEY, written by persistStatus and
   * read by readStatus.
   */
  private static final String SHARED_PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97543.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Actions dispatched in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead.
   */
  public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
  public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
  public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
  public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

  public static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";

  /**
   * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; error and not-loaded broadcasts
   * carry the current status name under EXTRA_STATUS.
   */
  public static final String BROADCAST_PREFIX = actionPrefix + "broadcast.";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String EXTRA_STATUS = extraPrefix + "STATUS";



  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a cancel intent and checked by the worker between steps.
   */
  private volatile boolean cancelRequested;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Radio97543_PlaylistManager() {
    super("Radio97543_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist skip the age check, so a saved file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String m3uPlaylistFileName) {
    Intent result = new Intent(ACTION_LOAD, null, context, Radio97543_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, m3uPlaylistFileName);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  public static String getActionPrefix() {
    return actionPrefix;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Returns UNKNOWN when nothing has been stored; otherwise it reports the last status any
   * instance stored, even after the service has stopped.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Reads the stored status rather than the field, so callers need no running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio97543_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio97543_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio97543_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    // Runs before any intent is handled, so broadcastManager is set before onHandleIntent uses it.
    super.onCreate();
    // Local broadcasts are only delivered within this app
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so the file write in progress is not marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && (loader != null && (loader.isReading() || loader.isWriting()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null)  {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() without a start id stops the service even with intents still queued, and
        // onDestroy then cancels any remaining loader or expander work.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86,400,000 ms only when the extra is absent; createLoadIntent always
        // supplies 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                  1000L*60L*60L*24L); // 24 hrs
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation wins over a playlist that did load, so no loaded broadcast is sent then.
          if (shouldQuitWork()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // Covers STALE, NOT_FOUND and ERROR_LOADING, or LOADING when the loader fails without
            // throwing; the status extra tells receivers which.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist p = Radio97543_PlaylistManager.currentPlaylist;
        if (p != null) {
          final String id = p.id;
          // Each id must name a string array; a missing extra gives 0, which is no valid resource
          // id and makes getStringArray throw.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist then rejects it and broadcasts
          // ERROR_SAVING after the expansion succeeded.
          final boolean shouldSerializeExpandedMap = !("".equals(filename))
                 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          // Checked before building, so a cancel that arrived while earlier intents ran skips the
          // work entirely.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in a field so a cancel can reach it mid-build; the current playlist's
              // metadata is copied over, with its folder becoming the path.
              expander = new Playlist.PlaylistExpander(p.id, p.name);
              if (expander != null) {
                final String[] filenames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descs = resources.getStringArray(descsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.creator = p.creator;
                expander.info = p.info;
                expander.annotation = p.annotation;
                expander.location = p.location;
                expander.path = p.folder;
                expanded = expander.addTracks(filenames, titles, descs,
                      trackTypes).build();
              }
            }
          }
          // A cancel during building is reported as CANCELLED_EXPANDING even if build returned a
          // playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          }

          if (expanded != null) {
            // EXPANDED is stored before the broadcast so receivers calling readStatus see it; a
            // later save failure overwrites it with ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist. currentPlaylist is
            // replaced by the expanded one in broadcastPlaylistExpanded.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              broadcastPlaylistExpanded(expanded);
            }
            if (shouldSerializeExpandedMap) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(Radio97543_PlaylistManager.currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Loads the file into a new loader and accepts it only if the loader neither cancelled nor
   * failed and the file is fresh enough. The time is taken before loading, so age counts from the
   * request. Example: maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms before now gives
   * STALE and a null result; maxAgeMillis 0 or less accepts any age. FileNotFoundException is
   * caught before its parent IOException so it maps to NOT_FOUND.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // A negative age means the system clock was set back after the file was saved
          long age = now - loader.timestamp;
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the loaded broadcast, and even if
            // onHandleIntent then reports cancellation.
            AudioService.onPlaylistLoaded(result);
          } else {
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
    return result;
  }

  /**
   * Saves p through a fresh loader that replaces the field. Success means save threw no
   * IOException; rejected input or an IOException leads to ERROR_SAVING and an error broadcast
   * carrying the filename.
   */
  private void savePlaylist(Playlist p, String filename) {
    boolean success = false;
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(p);
      if (loader != null) {
        try {
          loader.save(this, filename);
          success = true;

          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }
    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Field and preferences change together, so broadcasts reading status.name() and readStatus
   * callers agree.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(STATUS_KEY, status);
  }

  private void persistStatus(String key, PlaylistStatus status) {
   // Store values between instances here
   SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);  // Private to this app
   if (prefs != null) {
     SharedPreferences.Editor editor = prefs.edit();  // Editor to edit the preferences
     if (editor != null) {
       editor.putString(key, status.name());
       // commit writes before returning, so the stored status is in place before the broadcast
       // that follows it.
       editor.commit();               // Apply changes synchronously
     }
   }
  }

  private boolean shouldQuitWork() {
    // True if a cancel intent arrived or either worker reports itself cancelled.
    return cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
  }

  private void broadcastPlaylistLoaded(Playlist p, String filename) {
    if (p != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      // Replaced before sending, so receivers calling getCurrentPlaylist get the new playlist.
      Radio97543_PlaylistManager.setCurrentPlaylist(p);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistExpanded(Playlist p) {
    if (p != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      Radio97543_PlaylistManager.setCurrentPlaylist(p);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

      broadcastManager.sendBroadcast(broadcast);
    }
  }

  /**
   * The status extra comes from the field, so callers call setStatus with the cause first; a null
   * filename or id is left out of the intent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Carries no status extra; receivers can call readStatus, which returns SAVED by then.
   */
  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(broadcast);
  }

}
