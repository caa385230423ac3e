/*
 * An IntentService that loads, saves and expands playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. The static currentPlaylist is the
 * playlist shared between requests: LOAD sets it on success, EXPAND reads it and replaces it with
 * the expanded result, and SAVE writes it to a file. Every status change goes both to a volatile
 * field and to private shared preferences, so the static helpers can read the last status from
 * other components. A CANCEL intent is caught in onStartCommand on the main thread, so it can mark
 * the running loader and expander cancelled while the worker is busy.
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

public class Radio97545_PlaylistManager extends IntentService {
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Static, so it is shared by every instance of the service. It is replaced only by a successful
   * load, a successful expansion or setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL intent and read by the worker after a load and before an
   * expansion starts.
   */
  private volatile boolean cancelled;


  /**
   * Kept in a field, as is loader below, so that onStartCommand and onDestroy can cancel the
   * running operation from the main thread. Each load, save or expand request replaces it.
   */
  private volatile Playlist.PlaylistExpander expander;

  private volatile Playlist.PlaylistLoader loader;

  public Radio97545_PlaylistManager() {
    super("Radio97545_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone while the status is SAVING, so the file write is not cut off
    // when the service is destroyed.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isReading() || loader.isWriting()) {
        // ask the running load or save to stop
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // Only an expander that is still adding tracks or building is told to cancel.
    if (expander != null) {
      if (expander.isAddingTracks() || expander.isBuilding()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours and applies only when the extra is missing.
        // createLoadIntent sends 0, which turns off the age check in loadPlaylist.
        long maxAge = intent.getLongExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty name fails before any loader is made. With a null name the error
        // broadcast carries no FILENAME extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is tested before the null result, because a cancelled load also returns
          // null and should be reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent not_loaded = new Intent();
            not_loaded.setAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
            not_loaded.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
            not_loaded.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(not_loaded);
          } else if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist changes only on success, so a failed load keeps the previous
            // one.
            currentPlaylist = playlist;
            loaded.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
            loaded.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(loaded);
          }
        }
      } else if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME"));
      } else if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;

        String playlist_id = null, expanded_playlist_filename = null;
        // The shared playlist is read once here, so a later setCurrentPlaylist call cannot change
        // which playlist this request expands.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          playlist_id = playlist.id;
          // A missing extra gives 0, which is not a valid resource id, and getStringArray then
          // throws Resources.NotFoundException.
          files_res_id = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                                            0);
          titles_res_id = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                                             0);
          descriptions_res_id = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                   0);
          track_types_res_id = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                  0);
          expanded_playlist_filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
          boolean save_after_expanding = false;
          // A null filename still passes this test, because "" does not equal null. If the flag is
          // set, savePlaylist then reports ERROR_SAVING.
          if (!"".equals(expanded_playlist_filename)) {
            save_after_expanding = intent.getBooleanExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                          false);
          }
          Playlist expanded = null;
          // A CANCEL that arrived before this point skips all resource and expander work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id,
                                                       playlist.name);
              if (expander != null) {
                // The four arrays are passed to addTracks side by side. The chained build result
                // is what the checks below inspect.
                String[] files = res.getStringArray(files_res_id),
                         titles = res.getStringArray(titles_res_id),
                         descriptions = res.getStringArray(descriptions_res_id),
                         track_types = res.getStringArray(track_types_res_id);
                expander.creator = playlist.creator;
                expander.info = playlist.info;
                expander.annotation = playlist.annotation;
                expander.location = playlist.location;
                // The playlist's folder becomes the expander's path, along with the copied
                // creator, info, annotation and location.
                expander.path = playlist.folder;
                expanded = expander.addTracks(files, titles, descriptions, track_types).build();
              }
            }
          }
          // This error was broadcast above already, so it is not sent a second time.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Already reported when the request was found cancelled.
          } else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
          } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
          } else {
            // The status is persisted before AudioService is notified and the broadcast is sent,
            // so readers of the stored status already see EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            // Gets the expanded playlist; currentPlaylist is only replaced below.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent expanded_playlist = new Intent();
              expanded_playlist.setAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expanded_playlist.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              // The broadcast carries the expanded playlist's id, which may differ from the id of
              // the source.
              playlist_id = expanded.id;
              expanded_playlist.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
              broadcastManager.sendBroadcast(expanded_playlist);
            }
            if (save_after_expanding) {
              // The save sets SAVING and then SAVED or ERROR_SAVING, which overwrites EXPANDED in
              // the stored status.
              savePlaylist(expanded, expanded_playlist_filename);
            }
          }
        } else {
          // With no current playlist the error carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
    }
  }

  /**
   * Returns the playlist only when the load was not cancelled or failed and is fresh enough.
   * Otherwise it returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long max_age) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The start time is taken before load, so age is measured from when the request began. For
        // example, a start of 1,000,000 and a timestamp of 900,000 give an age of 100,000 ms,
        // which is fresh under a 24-hour max age.
        long loadStartTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageInMillis = loadStartTime - loader.timestamp;
          // A timestamp later than the start makes the age negative. That counts as unknown and is
          // treated as stale whenever max_age is above 0.
          boolean ageUnknown = (ageInMillis < 0);
          // A max_age of 0 or less skips the age check, so any playlist that loads is accepted.
          if (max_age > 0 && (ageUnknown || ageInMillis > max_age)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears only about fresh playlists. A stale one is not passed on.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException not_found) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader is stored in the field so that a CANCEL can mark it. onDestroy skips it while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      } else {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The STATUS extra is the current field, so callers set the status before they call this.
   */
  private void broadcastError(String filename, String playlist_id) {
    Intent error = new Intent();
    error.setAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      error.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlist_id != null) {
      error.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    }
    broadcastManager.sendBroadcast(error);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent saved = new Intent();
    saved.setAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_SAVED");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(saved);
  }

  /**
   * The field and the stored copy are updated together. Every call happens on the worker thread.
   */
  private void setStatus(PlaylistStatus new_status) {
    status = new_status;
    persistStatus("STATUS", new_status);
  }

  private void persistStatus(String key, PlaylistStatus status_code) {
    SharedPreferences settings = getSharedPreferences("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status_code.name());
        // commit writes to storage before it returns, which blocks only the worker thread that
        // calls it.
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The actions and broadcasts share this prefix. The extras use a different one, without the
   * class name.
   */
  public static String getPrefix() {
    return "com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the stored status, so the answer reflects the last state written even after the service
   * has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean result = false;
    PlaylistStatus status_code = readStatus(context);
    if (status_code == PlaylistStatus.LOADING ||
        status_code == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean result = false;
    PlaylistStatus status_code = readStatus(context);
    if (status_code == PlaylistStatus.SAVING ||
        status_code == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.LOAD", null, context, Radio97545_PlaylistManager.class);
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 disables the staleness check, so any successfully read file is accepted.
    intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        String status_code = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(status_code);
      }
    }
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches a request that is
   * already running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels any expander still at work.
        stopSelf();
      }
    }
    // A CANCEL is still handed to super and queued, but onHandleIntent matches no branch for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
