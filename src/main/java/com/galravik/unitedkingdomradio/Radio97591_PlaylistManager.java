/*
 * Loads a playlist from a file, rebuilds the loaded playlist from string-array resources, and
 * saves it, working through one request intent at a time on the IntentService worker thread.
 * Results go out as local broadcasts that carry a filename, a playlist id or a status name. Each
 * step also writes its status into private SharedPreferences, so the static helpers can query it
 * from other components. A load stores the playlist in a static field that expand and save read,
 * so those need a prior successful load or setLoadedPlaylist. Cancel is handled on the main thread
 * in onStartCommand, which flags the loader and expander the worker is using.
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

public class Radio97591_PlaylistManager extends IntentService {
  /**
   * Mirrors the last setStatus value; sendErrorBroadcast and the not-loaded broadcast send its
   * name, and onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, by a CANCEL intent; from then on, LOAD and EXPAND requests handled by
   * this instance report cancellation.
   */
  private volatile boolean cancelled;

  private static final String ACTION_PREFIX =
    "com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.";

  // extras use a prefix without the "Radio97591." part
  private static final String EXTRA_PREFIX =
    "com.galravik.unitedkingdomradio.PlaylistManager.";

  private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";

  private static final String BROADCAST_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR =
    ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX +
    "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
    "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
    "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
    EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Private preferences file that holds the status, stored under the STATUS key as the enum's
   * name.
   */
  private static final String STATUS_PREFS =
    "com.galravik.unitedkingdomradio.Radio97591.PlaylistManager";
  private static final String STATUS_PREFS_KEY_STATUS =
    "STATUS";

  /**
   * Static, so the playlist outlives a service instance stopping between intents; a successful
   * load, a successful expand or setLoadedPlaylist replaces it.
   */
  private static Playlist loadedPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Radio97591_PlaylistManager() {
    super("Radio97591_PlaylistManager");
  }

  /**
   * Builds a LOAD request whose max age of 0 accepts the saved file whatever its timestamp; the
   * one-day default in onHandleIntent applies only to intents that lack this extra.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Radio97591_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    long maxAge = 0; // 0 disables the age check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, because every result path sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so the write runs to completion; otherwise a reading
    // or writing loader and a busy expander are flagged cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isReading() || loader.isWriting())) {
      loader.state =
        Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename =
        intent.getStringExtra(EXTRA_FILENAME);
      // 86400000 ms is 24 hours and applies only when the extra is missing.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        86400000);
      // A missing or empty filename fails before any file access, and the error broadcast carries
      // ERROR_LOADING.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation takes precedence over the result, and it checks the flag, the loader and any
      // expander left over from an earlier expand.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      } else if (playlist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } else if (playlist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before the broadcast, so receivers can fetch it with getLoadedPlaylist.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expand always works on the last loaded or expanded playlist, never on a file.
      final Playlist playlist = loadedPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      final String playlistId = playlist.id;
      final int filesResId =
        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId =
        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId =
        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId =
        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String outputFilename =
        intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off; a missing one lets the flag through, and savePlaylist
      // then rejects it with ERROR_SAVING.
      final boolean saveAfterExpanding = ("".equals(outputFilename)) ? false :
        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist rehydratedPlaylist = null;
      // A cancel that arrived before this request began stops it before any expander is built.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources resources = getResources();
        String[] fileNames = null, itemTitles = null, itemDescriptions = null,
          downloadedTrackTypes = null;
        if (resources != null) {
          // Stored in the field before addTracks runs, so a cancel from onStartCommand can reach
          // it mid-build.
          expander = new Playlist.PlaylistExpander(
            playlist.id, playlist.name);
          if (expander != null) {
            fileNames =
              resources.getStringArray(filesResId);
            itemTitles =
              resources.getStringArray(titlesResId);
            itemDescriptions =
              resources.getStringArray(descriptionsResId);
            downloadedTrackTypes =
              resources.getStringArray(trackTypesResId);

            // Copies the loaded playlist's metadata, so the rebuilt playlist keeps its creator,
            // info, annotation and location, with the folder going to path.
            Playlist.PlaylistExpander currentExpander = expander;
            currentExpander.creator = playlist.creator;
            currentExpander.info = playlist.info;
            currentExpander.annotation = playlist.annotation;
            currentExpander.location = playlist.location;
            currentExpander.path = playlist.folder;

            rehydratedPlaylist =
              currentExpander.addTracks(fileNames, itemTitles,
                itemDescriptions, downloadedTrackTypes).build();
          }
        }
      }
      // A cancel can arrive from onStartCommand while addTracks runs, so this is checked after
      // build.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      // A null result here, for example when getResources returned null, is reported as
      // ERROR_EXPANDING.
      if (rehydratedPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is told before the static playlist is replaced and before the broadcast goes
      // out.
      AudioService.onPlaylistExpanded(rehydratedPlaylist);
      if (rehydratedPlaylist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = rehydratedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
          rehydratedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      // A save sets its own SAVING and SAVED statuses and sends its broadcast after the expanded
      // one.
      if (saveAfterExpanding) {
        savePlaylist(rehydratedPlaylist, outputFilename);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Writes whatever the static playlist holds at the moment this intent runs.
      savePlaylist(loadedPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread as each intent arrives, so a cancel acts at once instead of waiting
   * behind the running request; the cancel intent is still queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The status name is always included, while filename and playlist id are added only when
   * non-null.
   */
  private void sendErrorBroadcast(String filename,
      String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
      STATUS_PREFS, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(
        prefs.getString(STATUS_PREFS_KEY_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Reads the persisted status, so the answer reflects the last step that was written, even after
   * the service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * The in-memory field and the stored preference are updated together, so broadcasts and the
   * static queries agree.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS_PREFS_KEY_STATUS, newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor edits = prefs.edit();
    if (edits == null) {
      return;
    }
    edits.putString(key, value.name());
    // commit writes synchronously, so the status is stored before the worker moves on to its next
    // step.
    edits.commit();
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns the playlist only for a successful, fresh load. For example, with maxAgeMillis
   * 86400000 and a file saved two days ago, age is 172800000, which exceeds the limit, so the
   * status becomes STALE and the result is null. A timestamp in the future gives a negative age
   * and also counts as stale, while a maxAgeMillis of 0 skips the check.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // Assigned to the field before load so that a cancel can flag it while it reads.
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    Playlist playlist = null;
    try {
      // The current time is taken before loading, so the time spent reading does not count toward
      // the age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled()) {
        // load was cancelled
      } else if (loader.hasFailed()) {
        // load failed
      } else {
        // check the age of the saved copy
        long age = now - loader.timestamp;
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE); // too old
        } else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (FileNotFoundException e) {
      // Caught before IOException because it is a subclass; a missing file becomes NOT_FOUND
      // rather than an error.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }
    // The new loader replaces the field, so a later cancel or onDestroy sees the writer, not the
    // earlier reader.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      sendSavedBroadcast(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }

  /**
   * The saved broadcast carries only the filename, not a status or playlist id.
   */
  private void sendSavedBroadcast(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
