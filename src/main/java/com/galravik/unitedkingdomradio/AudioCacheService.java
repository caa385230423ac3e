package com.galravik.unitedkingdomradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHandle {

  /**
   * Static, so registered maps outlive any one service instance. It is created lazily by
   * registerCache, and getCache returns null until then. Keys are cache file names.
   */
  private static Map<String, AudioCacheMap> cacheRegistry = null;

  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Local broadcasts reach only receivers inside this app process.
   */
  @SuppressWarnings("CanBeFinal")
  LocalBroadcastManager broadcaster;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private int foregroundCount;

  private String pendingLoadName;
  private String pendingSaveName;

  private Set<String> pendingDownloads;
  private CacheStatusListener listener;

  private long lastChangeTime;
  private long lastSaveTime;

  private String currentCacheName = "";
  private String queuedCacheName = "";

  /**
   * Returns the default cache size.
   * @return The default cache size.
   */
  static int getDefaultCacheSize() {
    return (1024);
  }

  /**
   * Increments the count of ongoing downloads and starts the service in the foreground.
   * @param notification The notification to display.
   */
  private void startForegroundNotification(Notification notification) {
    this.foregroundCount++;
    this.startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Starts the background service to set the downloaded flag on a cached audio file.
   * @param cacheFileName The audio cache file name to update.
   * @param downloadKey The key of the item to mark as downloaded.
   * @param downloadPath The file path of the downloaded item.
   * @param taskIntent The intent whose extras are passed along, or null.
   */
  private void startUpdater(String cacheFileName, String downloadKey, String downloadPath,
                            Intent taskIntent) {
    // Nothing is started unless all three values are non-null and non-empty.
    if (cacheFileName != null && !cacheFileName.isEmpty() &&
        downloadKey != null && !downloadKey.isEmpty() &&
        downloadPath != null && !downloadPath.isEmpty()) {

      Intent intent = new Intent(
          "com.galravik.unitedkingdomradio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
          this.getApplicationContext(), AudioCacheUpdater.class);

      // Extras copied from the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, travel
      // with the update request. The three extras put below are written afterwards, so they
      // override any copied values with the same keys.
      if (taskIntent != null) {
        // Copy all extras from the original task intent.
        intent.putExtras(taskIntent.getExtras());
      }

      intent.putExtra("com.galravik.unitedkingdomradio.extra.AUDIO_CACHE_FILENAME", cacheFileName);
      intent.putExtra("com.galravik.unitedkingdomradio.extra.KEY", downloadKey);
      intent.putExtra("com.galravik.unitedkingdomradio.extra.PATH", downloadPath);

      // A service started this way must call startForeground shortly after it starts, or the
      // platform stops it.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * A null cache removes the entry for the name. Null or empty names are ignored.
   */
  public static void registerCache(String cacheFileName, AudioCacheMap cache) {
    if (cacheFileName != null && cacheFileName.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(cacheFileName, cache);
        }
        else {
          cacheRegistry.remove(cacheFileName);
        }
      }
    }
  }

  public static AudioCacheMap getCache(String fileName) {
    return ((fileName != null && fileName.length() > 0 && cacheRegistry != null) ?
      cacheRegistry.get(fileName) : null);
  }

  /**
   * Writes a persistent not-found flag keyed "notfound_" plus the file name. apply() writes it
   * asynchronously. A null or empty name is ignored.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences preferences =
          context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Starts the background service to save the local cache data.
   * @param cacheFileName The file name to save.
   * @param cache The AudioCacheMap object to save.
   */
  private void startSaver(String cacheFileName, AudioCacheMap cache) {
    // Duplicate requests for a name whose save is still running are dropped. pendingSaveName is
    // cleared only when a SAVED, CANCELLED or ERROR broadcast arrives for that same name. The
    // intent carries only the file name, so the map is published in the static registry under that
    // name before the saver starts.
    if (cacheFileName != null && cacheFileName.length() > 0 && cache != null &&
        !cacheFileName.equals(this.pendingSaveName)) {
      Intent startIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(cacheFileName, cache);
      startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME", cacheFileName);
      this.pendingSaveName = cacheFileName;
      ContextCompat.startForegroundService(this, startIntent);
    }
  }

  /**
   * If nothing is registered under the name, a fresh map of the default size becomes current right
   * away, holding the current entries when merge is set, and a load is started. The LOADED
   * broadcast later calls back here with merge set.
   * An existing map gets both listeners re-pointed at this service; when merge is set, the current
   * entries are merged into it before it replaces currentCache.
   */
  private void setCurrentCache(String cacheFileName, boolean merge) {
    AudioCacheMap cache = getCache(cacheFileName);
    if (cache == null) {
      AudioCacheMap previous = this.currentCache;
      this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
      if (merge && previous != null) {
        this.currentCache.mergeFrom(previous);
      }
      this.currentCache.statusListener = this.cacheStatusListener;
      registerCache(cacheFileName, this.currentCache);
      this.startLoader(cacheFileName);
    }
    else {
      cache.deleteListener = this.cacheListener;
      cache.statusListener = this.cacheStatusListener;
      if (merge && this.currentCache != null && cache != this.currentCache) {
        cache.mergeFrom(this.currentCache);
      }
      this.currentCache = cache;
    }
    this.currentCacheName = cacheFileName;
  }

  /**
   * Makes the map loaded from another file the current one, folding the current entries into it.
   * It then deletes that file, flags the name as not found and drops its registry entry. Returns
   * true only when a map was registered under cacheFileName and that name is not the active one.
   */
  private boolean mergeLoadedCache(String cacheFileName) {
    boolean result = false;
    if (cacheFileName != null && cacheFileName.length() > 0 &&
        !cacheFileName.equals(this.currentCacheName)) {
      AudioCacheMap cache = getCache(cacheFileName);
      if (cache != null) {
        if (cache != null) {
          cache.deleteListener = this.cacheListener;
          cache.statusListener = this.cacheStatusListener;
          if (cache != this.currentCache && this.currentCache != null) {
            cache.mergeFrom(this.currentCache);
          }
          this.currentCache = cache;
          // The merged map is re-registered under the active name, so later lookups of the active
          // name return it instead of the map it replaced.
          registerCache(this.currentCacheName, this.currentCache);
        }
        File cacheFile = this.getFileStreamPath(cacheFileName);
        final String cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
          // The delete result is ignored; the registry entry and the not-found flag are updated
          // whether or not the file is removed.
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean deleted) {
            }
          });
          task.execute(cacheFilePath);
        }
        // The flag is persisted so mergeAndDeleteCache never asks the loader for this file again,
        // even after the service restarts.
        markNotFound(this, cacheFileName);
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheRegistry != null) {
          cacheRegistry.remove(cacheFileName);
        }
        result = true;
      }
    }
    return (result);
  }

  private void saveIfChanged() {
    if (this.hasUnsavedChanges()) {
      System.currentTimeMillis();
      startSaver(this.currentCacheName, this.currentCache);
    }
  }

  /**
   * Broadcasts a message that an item was re-requested for download but it's already cached.
   * We just pass along the existing file path to let listeners know that no new item was created.
   * @param fromUri The key of the item that was re-requested.
   * @param toPath The existing cache file path.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sends a broadcast message indicating that an item started downloading.
   * @param fromUri The item key.
   * @param toPath The file path the item is downloaded to.
   */
  private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sends a broadcast message indicating that the cache was saved.
   * @param fileName The name of the saved cache file.
   */
  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Determines if the cache has unsaved changes since it was last saved.
   * @return True if the cache has changed since it was last saved; false otherwise.
   */
  private boolean hasUnsavedChanges() {
    // lastSaveTime is set only on a SAVED broadcast, so a cancelled or failed save leaves the
    // changes counted as unsaved.
    return (this.lastChangeTime > this.lastSaveTime);
  }

  /**
   * Retrieves the notification builder object.
   * @return A reference to the notification builder for this service.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused for every download. The channel id must match the one created in
    // onCreate. setOnlyAlertOnce keeps frequent progress updates from alerting again.
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return (this.notificationBuilder);
  }

  /**
   * Removes an item from the list of pending downloads.
   * @param fromUri The key of the item that's no longer pending.
   */
  private void removePendingDownload(String fromUri) {
    if (this.pendingDownloads != null) {
      this.pendingDownloads.remove(fromUri);
      if (this.pendingDownloads.isEmpty()) {
        this.pendingDownloads = null;
      }
    }
  }

  /**
   * Decrements the count of ongoing downloads and leaves the foreground when none remain.
   */
  private void stopForegroundNotification() {
    // The count is clamped at zero so extra decrements cannot push it negative. When the last
    // download ends, unsaved changes are saved and the notification is removed.
    this.foregroundCount--;
    if (this.foregroundCount <= 0) {
      this.foregroundCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Extracts the file name from a file path.
   * @param filePath The file path from which to extract the file name.
   * @return The file name.
   */
  private static String getFileName(String filePath) {
    String result = "";
    if (filePath != null) {
      result = filePath;
      int separatorPosition = result.lastIndexOf('/');
      if (separatorPosition < 0) {
        separatorPosition = result.lastIndexOf('\\');
      }
      if (separatorPosition >= 0) {
        result = result.substring(separatorPosition + 1);
      }
    }
    return (result);
  }

  /**
   * Reports the outcome of file deletions made by the cache map itself, as either a DELETED
   * broadcast or an error message.
   */
  private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onFileDeleted(String key, String fileName, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, fileName);
      }
      else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
      }
    }
  };

  /**
   * Saves the current audio cache to a local file.
   * @param cacheFileName The name of the cache file to save.
   */
  private void saveCache(String cacheFileName) {
    startSaver(cacheFileName, this.currentCache);
  }

  /**
   * Adds an item to the list of pending downloads.
   * @param fromUri The key of the cached item that's pending download.
   */
  private void addPendingDownload(String fromUri) {
    // An ArraySet holds each key once, so repeated adds for the same key do not pile up.
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(fromUri);
  }

  /**
   * Starts the background service to load the local cache data.
   */
  void startLoader(String cacheFileName) {
    // A second request for the name already loading is dropped. Starting the queued name clears
    // the queue so it is not loaded twice.
    if (cacheFileName != null && cacheFileName.length() > 0 &&
        !cacheFileName.equals(this.pendingLoadName)) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME", cacheFileName);
      this.pendingLoadName = cacheFileName;
      startService(loadIntent);
      if (cacheFileName.equals(this.queuedCacheName)) {
        this.queuedCacheName = "";
      }
    }
  }

  /**
   * Updates the progress for a specific item.
   * @param fromUri The key of the item for which to update progress.
   * @param numBytes The number of bytes downloaded for the item.
   */
  @Override
  public void setItemProgress(String fromUri, int numBytes) {
    if (this.currentCache != null) {
      this.currentCache.setProgress(fromUri, numBytes);
    }
  }

  /**
   * Updates the progress and download state of a specific item.
   * @param fromUri The key of the cache item for which to update progress and state.
   * @param numBytes The number of bytes downloaded for the item.
   * @param state The download state of the item.
   */
  @Override
  public void setItemProgressAndState(String fromUri, int numBytes, CacheItem.CacheState state) {
    if (this.currentCache != null) {
      this.currentCache.setProgressAndState(fromUri, numBytes, state);
    }
  }

  /**
   * Updates the download state for a specific item.
   * @param fromUri The key of the cached item for which to update the download state.
   * @param state The download state of the item.
   */
  @Override
  public void setItemState(String fromUri, CacheItem.CacheState state) {
    if (this.currentCache != null) {
      this.currentCache.setState(fromUri, state);
    }
  }

  /**
   * Sends a broadcast message indicating that the item was downloaded.
   * @param fromUri The item key.
   * @param toPath The file path of the downloaded item.
   */
  void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sets the download status for a cached item in the current audio cache
   * @param fromUri The key uniquely identifying the cache item to update
   * @param completed Whether the file is downloaded or not.
   */
  @Override
  public void setItemCompleted(String fromUri, boolean completed) {
    if (this.currentCache != null) {
      this.currentCache.setCompleted(fromUri, completed);
    }
  }

  /**
   * Downloads an item to the local cache.
   * @param fromUri The web address (URI) of the item to download.
   * @param overwrite True to download even if the item is already cached,
   *                  or false to skip the download if an item was already cached there.
   * @param autoPlay True to auto-start playback after the download completes, or false otherwise.
   * @param autoPlayIntent The PendingIntent to send when the download completes.
   * @return True if the item is already cached, already pending or the download was enqueued;
   *         false otherwise.
   */
  @Override
  public boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay,
                              PendingIntent autoPlayIntent) {
    boolean result = false;

    if (isPending(fromUri)) {
      // A download was already initiated for this item.
      return (true);
    }

    // The foreground count rises on every call that gets past the pending check. It falls in
    // stopForegroundNotification or in the updater receiver (or below, when no download was
    // started), and the service leaves the foreground only when it reaches zero.
    this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());

    if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
      // A download starts when overwrite is set, the key is unknown, or its recorded file is gone.
      // Otherwise the existing file is reported as already cached.
      if (overwrite || !currentCache.contains(fromUri) ||
          !new File(currentCache.getPath(fromUri)).exists()) {
        // Offline, nothing is queued and the method returns false, leaving the item state
        // untouched.
        if (NetworkState.isConnected()) {
          // The state, the directory and the temp path are all set before the downloader starts,
          // so its first broadcast finds the item prepared.
          this.currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
          new File(this.currentCache.getDirectory()).mkdirs();
          String tempFilePath = this.currentCache.createTempPath(fromUri);
          this.currentCache.setTempPath(fromUri, tempFilePath);

          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
          downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.TO_PATH",
              this.currentCache.getPath(fromUri));
          downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.ACCEPT_HEADER",
              "audio/*");
          downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", autoPlay);
          // The receivers compare this name with currentCacheName to tell whether a result belongs
          // to the cache that is still active.
          downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUDIO_CACHE_FILENAME",
              this.currentCacheName);
          downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.TIMESTAMP",
              System.currentTimeMillis());

          if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                autoPlayIntent);
          }

          // The downloader is always sent false here. The overwrite argument only decides above
          // whether a download is started at all.
          downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.OVERWRITE", false);

          // Reject download pages (text/html).
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          downloadIntent.putStringArrayListExtra(
              "com.galravik.unitedkingdomradio.extra.UNACCEPTABLE_MIME_TYPES",
              unacceptableMimeTypes);

          this.startService(downloadIntent);
          this.addPendingDownload(fromUri);
          result = true;
        }
      }
      else {
        // File already exists so go ahead and say it's downloaded
        String cachePath = this.currentCache.getPath(fromUri);
        this.currentCache.setState(fromUri, CacheItem.CacheState.READY);
        this.broadcastAlreadyInCache(fromUri, cachePath);
        result = true;
      }
    }

    if (!isPending(fromUri)) {
      this.stopForegroundNotification();
    }
    return (result);
  }

  /**
   * Retrieves the root path where cache files reside.
   * @return The cache directory path.
   */
  @Override
  public String getCacheDirectory() {
    // The field is read once so the null check and the call use the same map.
    AudioCacheMap cache = this.currentCache;
    return (cache != null ? cache.getDirectory() : "");
  }

  /**
   * Sends a broadcast message that the item was deleted.
   * @param fromUri The item key.
   * @param fileName The file that was deleted.
   */
  void broadcastDeleted(String fromUri, String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.TO_PATH", fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sends a broadcast message indicating that an error occurred but the message is unknown.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Loads an AudioCacheMap from a local file and merges it into the currently active cache.
   * @param cacheFileName The name of the cache to merge and delete.
   */
  public void mergeAndDeleteCache(String cacheFileName) {
    // The name must not be null. Names flagged as not found, and the active cache itself, are
    // skipped.
    if (cacheFileName.length() <= 0) {
      return;
    }

    boolean isNotFound = false;
    if (cacheFileName.length() > 0) {
      SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        isNotFound = preferences.getBoolean("notfound_" + cacheFileName, false);
      }
    }

    if (!isNotFound && !cacheFileName.equals(this.currentCacheName)) {
      Intent mergeAndDeleteIntent = new Intent(this, AudioCacheLoader.class);
      mergeAndDeleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME",
          cacheFileName);
      mergeAndDeleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.MERGE_AND_DELETE",
          true);
      startService(mergeAndDeleteIntent);
    }
  }

  /**
   * Sends a broadcast message to display an error message.
   * @param key The key of the item the error occurred for.
   * @param message The message to display.
   */
  void broadcastErrorMessage(String key, String message) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FILE", key);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sets the cache to load data from.
   * @param cacheFileName The cache file name which is storing the audio cache data.
   */
  public void setActiveCache(String cacheFileName) {
    // cacheFileName must not be null; an empty name is ignored. Switching to the active name does
    // nothing. With no active name yet, the new cache absorbs whatever was gathered in the unnamed
    // one. Otherwise the outgoing cache is registered and saved under its own name first, and the
    // switch does not merge.
    if (cacheFileName.length() > 0) {
      if (this.currentCache != null) {
        if (cacheFileName.equals(this.currentCacheName)) {
          return;
        }
        if (this.currentCacheName == null || this.currentCacheName.length() <= 0) {
          setCurrentCache(cacheFileName, true);
          return;
        }
        AudioCacheService.registerCache(this.currentCacheName, this.currentCache);
        saveCache(this.currentCacheName);
      }
      setCurrentCache(cacheFileName, false);
    }
  }

  /**
   * Determines if the file is currently being downloaded to the current cache.
   * @param fromUri The key of the item to check.
   * @return true if it's currently being downloaded; false otherwise.
   */
  boolean isPending(String fromUri) {
    return (this.pendingDownloads != null && fromUri != null &&
        this.pendingDownloads.contains(fromUri));
  }

  /**
   * Requests download of an item.
   * @param fromUri The web address (URI) of the item to download.
   * @return True if the download was successfully enqueued; false otherwise.
   */
  public boolean requestDownload(String fromUri) {
    return(this.downloadItem(fromUri, false, false, null));
  }

  /**
   * Cancels the download of an item if it's queued or being downloaded.
   * @param fromUri The web address (URI) of the item to download.
   */
  public void cancelDownload(String fromUri) {
    if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState state = this.currentCache.getState(fromUri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent cancelIntent = new Intent(
            "com.galravik.unitedkingdomradio.FileDownloader.action.CANCEL",
            null, this.getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", fromUri);
        cancelIntent.putExtra("com.galravik.unitedkingdomradio.extra.TIMESTAMP",
            System.currentTimeMillis());
        cancelIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUDIO_CACHE_FILENAME",
            this.currentCacheName);
        this.startService(cancelIntent);
      }
    }
  }

  /**
   * Deletes an item from the local cache.
   * @param fromUri The key of the item to delete.
   * @return True if the item was found in the cache and its deletion was started; false otherwise.
   */
  public boolean deleteItem(final String fromUri) {
    boolean result = false;

    if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
      if (NetworkState.isConnected()) {
        if (this.currentCache.contains(fromUri)) {
          final String path = this.currentCache.getPath(fromUri);
          if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
              FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean deleted) {
                  if (deleted) {
                    currentCache.setCompleted(fromUri, false);
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, path);
                  }
                  else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
              task.execute(path);
            }
            else {
              this.currentCache.setCompleted(fromUri, false);
              this.currentCache.setState(fromUri, CacheItem.CacheState.READY);
            }
          }
          result = true;
        }
      }
    }

    return (result);
  }

  /**
   * Retrieves a cache item by the item's key (ex: URI or title).
   * @param key The identifier of the item to retrieve.
   * @return The cached item, or an empty item if no cache is active.
   */
  @Override
  public CacheItem getItem(String key) {
    return (this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty());
  }

  /**
   * Determines whether an item is available (usually to play) from the cache yet.
   * @param key The unique identifier of the item.
   * @return True if the item exists and is available from the current cache; false otherwise.
   */
  @Override
  public boolean isItemAvailable(String key) {
    return (this.currentCache != null ? this.currentCache.isAvailable(key) : false);
  }

  /**
   * Determines if an item exist in the cache.
   * @param fromUri The identifier of the item to retrieve.
   * @return True if it exists; false otherwise.
   */
  public boolean containsItem(String fromUri) {
    return(this.currentCache != null ? this.currentCache.contains(fromUri) : false);
  }

  /**
   * Retrieves an item's file path in the cache.
   * @param fromUri The identifier of the item to get its file path.
   * @return The item's local file path, or an empty string if no cache is active.
   */
  @Override
  public String getItemPath(String fromUri) {
    return(this.currentCache != null ? this.currentCache.getPath(fromUri) : "");
  }

  /**
   * Retrieves an item's temp file path in the cache.
   * @param fromUri The identifier of the item to get its file path.
   * @return The item's temp file path, or an empty string if no cache is active.
   */
  @Override
  public String getItemTempPath(String fromUri) {
    return(this.currentCache != null ? this.currentCache.getTempPath(fromUri) : "");
  }

  /**
   * Sends a message indicating that the cache was loaded.
   */
  void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sends a message indicating that a cache operation was cancelled.
   */
  void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Initializes the cache service's binding interface.
   * @param intent The intent with which the service was bound.
   * @return The binder for this service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this service.
    return (new ServiceBinder<>(this));
  }

  /**
   * Initializes the cache service instance.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    this.broadcaster = LocalBroadcastManager.getInstance(this);
    NetworkState.init(this);

    this.notificationManager = (NotificationManager)getSystemService(
        Context.NOTIFICATION_SERVICE);

    /* Register the channel with the system; you can't change the importance
       or other notification behaviors after this. */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      this.notificationManager.createNotificationChannel(channel);
    }

    // A null current map, or the shared EMPTY instance, is replaced with a fresh map of the
    // default size.
    if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
      this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
    }
    // The field initializer ran before cacheStatusListener existed, so the status listener is
    // attached here. Without it, status changes would not update lastChangeTime and nothing would
    // be saved.
    this.currentCache.statusListener = this.cacheStatusListener;

    if (this.fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.galravik.unitedkingdomradio.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.galravik.unitedkingdomradio.FileDownloader.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null) {
        broadcaster.registerReceiver(this.fileDownloaderReceiver, filter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.galravik.unitedkingdomradio.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.galravik.unitedkingdomradio.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.galravik.unitedkingdomradio.AudioCacheSaver.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        broadcaster.registerReceiver(this.saverReceiver, filter);
        // The dedup names start empty so the first save and load requests are never mistaken for
        // duplicates.
        this.pendingSaveName = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        broadcaster.registerReceiver(this.loaderReceiver, filter);
        this.pendingLoadName = "";
      }
    }

    if (this.updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.galravik.unitedkingdomradio.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.galravik.unitedkingdomradio.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.galravik.unitedkingdomradio.AudioCacheUpdater.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        broadcaster.registerReceiver(this.updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    if (this.fileDownloaderReceiver != null) {
      broadcaster.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      broadcaster.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.pendingSaveName = "";
    }

    if (this.loaderReceiver != null) {
      broadcaster.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.pendingLoadName = "";
    }

    if (this.updaterReceiver != null) {
      broadcaster.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    saveIfChanged();

    // The maps can outlive the service in the static registry. Detaching the listeners stops them
    // from calling back into a destroyed service.
    if (this.currentCache != null) {
      this.currentCache.statusListener = null;
      this.currentCache.deleteListener = null;
    }

    this.currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Processes requests for saving/loading the cache and downloading/deleting cached items.
   * @param intent The operation to perform.
   * @param flags Additional data about the start request.
   * @param startId A unique integer representing this start request.
   * @return Service.START_NOT_STICKY.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent must be non-null and carry an action, otherwise this throws. With
    // START_NOT_STICKY the system does not restart the service with a null intent.
    String action = intent.getAction();
    if (action.equals("com.galravik.unitedkingdomradio.AudioCache.action.START")) {
      // nothing to do
    }
    else if (action.equals("com.galravik.unitedkingdomradio.AudioCache.action.SAVE_CACHE")) {
      String cacheFileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
      // Without a file name, the active cache name is used. If neither is set, the empty name
      // makes the save request a no-op.
      if ((cacheFileName == null || cacheFileName.length() == 0) &&
          this.currentCacheName != null && this.currentCacheName.length() > 0) {
        cacheFileName = this.currentCacheName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(
          "com.galravik.unitedkingdomradio.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED skips the save when nothing changed since the last successful save.
      if (!onlyIfChanged || this.hasUnsavedChanges()) {
        saveCache(cacheFileName);
      }
    }
    else if (action.equals("com.galravik.unitedkingdomradio.AudioCache.action.LOAD_CACHE")) {
      String cacheFileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
      if ((cacheFileName == null || cacheFileName.length() == 0) &&
          this.currentCacheName != null && this.currentCacheName.length() > 0) {
        cacheFileName = this.currentCacheName;
      }
      startLoader(cacheFileName);
    }
    else if (action.equals("com.galravik.unitedkingdomradio.AudioCache.action.SET_ITEM")) {
      // nothing to do
    }
    else if (action.equals("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra(
          "com.galravik.unitedkingdomradio.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra(
          "com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra(
          "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT");

      this.downloadItem(fromUri, overwrite, autoPlay, autoPlayIntent);
    }
    else if (action.equals("com.galravik.unitedkingdomradio.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
      this.deleteItem(fromUri);
    }

    return (Service.START_NOT_STICKY);
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // return true if you want onRebind to be called the next time
    return (true);
  }

  /**
   * Receives updates from FileDownloader to track the download status of items.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      final String cacheFileName = intent.getStringExtra(
          "com.galravik.unitedkingdomradio.extra.AUDIO_CACHE_FILENAME");
      // A missing extra counts as another cache. Events for another cache are still applied when
      // the current map reports the key as available.
      final boolean isCurrentCache = (cacheFileName != null && cacheFileName.equals(currentCacheName));

      if ("com.galravik.unitedkingdomradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.isAvailable(fromUri)) {
            final String toPath = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.TO_PATH");
            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            // The key is re-added so a later downloadItem for it returns early, and its final
            // broadcast is treated as pending.
            addPendingDownload(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }

      if ("com.galravik.unitedkingdomradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.isAvailable(fromUri)) {
            final String toPath = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.TO_PATH");
            currentCache.setCompleted(fromUri, true);
            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoPlay = intent.getBooleanExtra(
                "com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);

            if (autoPlay) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra(
                  "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  // A cancelled PendingIntent is ignored; the download is still recorded and
                  // broadcast.
                  autoPlayIntent.send();
                }
                catch (PendingIntent.CanceledException ex) {
                }
              }
            }

            // isPending must be read before removePendingDownload; after removal it would always
            // be false for a non-current cache. stopForegroundNotification then runs at most once
            // for this download.
            boolean isPending = isCurrentCache || isPending(fromUri);
            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, toPath);
            if (isPending) {
              stopForegroundNotification();
            }
          }
          // This runs even when the current-cache check above failed. A download recorded in
          // another cache file is written into that file by the updater, and its
          // AudioCacheUpdaterReceiver broadcast finishes the bookkeeping.
          if (!isCurrentCache) {
            // The download belongs to another cache file, so let a background service
            // record it in that file.
            String toPath = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.TO_PATH");
            startUpdater(cacheFileName, fromUri, toPath, intent);
          }
        }
      }

      else if ("com.galravik.unitedkingdomradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.isAvailable(fromUri)) {
            // Display a progress bar for the download
            long progressBytes = intent.getLongExtra(
                "com.galravik.unitedkingdomradio.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra(
                "com.galravik.unitedkingdomradio.extra.TOTAL_BYTES", 0);
            String fileName = "";
            String tempFilePath = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.TO_PATH");
            if (tempFilePath != null) {
              fileName = getFileName(tempFilePath);
            }
            // The builder is shared, so this text and progress persist until downloadItem resets
            // the text. The progress API takes ints, so byte counts above Integer.MAX_VALUE do not
            // fit after the casts.
            Notification notification = getNotificationBuilder()
                .setContentText(fileName)
                .setProgress((int)totalBytes, (int)progressBytes, false)
                .build();
            // This reuses the id passed to startForeground, so progress updates replace the
            // foreground notification instead of adding another one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      else if ("com.galravik.unitedkingdomradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.isAvailable(fromUri)) {
            currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
            // The foreground count is decremented only for downloads this service still tracks, or
            // for ones belonging to the active cache.
            if (isCurrentCache || isPending(fromUri)) {
              removePendingDownload(fromUri);
              stopForegroundNotification();
            }
          }
        }
      }
      else if ("com.galravik.unitedkingdomradio.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.isAvailable(fromUri)) {
            currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra(
                "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE",
                  errorMessage);
              errorIntent.putExtra("com.galravik.unitedkingdomradio.extra.FILE", fromUri);
              broadcaster.sendBroadcast(errorIntent);
            }
            else {
              broadcastError();
            }

            if (isCurrentCache || isPending(fromUri)) {
              removePendingDownload(fromUri);
              stopForegroundNotification();
            }
          }
        }
      }
    }
  }

  /**
   * Receives updates from AudioCacheSaver to track the status of the save operation.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.galravik.unitedkingdomradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
        // Broadcasts for any name other than the pending save are ignored, so a stale result
        // cannot clear a newer save.
        if (fileName != null && fileName.equals(pendingSaveName)) {
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          pendingSaveName = "";

          // Now that the save operation is complete, load the next queued cache if necessary.
          if (queuedCacheName != null && queuedCacheName.length() > 0) {
            startLoader(queuedCacheName);
            queuedCacheName = "";
          }
        }
      }
      else if ("com.galravik.unitedkingdomradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveName)) {
          broadcastCancelled(fileName);
          pendingSaveName = "";

          // Now that the save operation is complete, load the next queued cache if necessary.
          if (queuedCacheName != null && queuedCacheName.length() > 0) {
            startLoader(queuedCacheName);
            queuedCacheName = "";
          }
        }
      }
      else if ("com.galravik.unitedkingdomradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveName)) {
          broadcastError();
          pendingSaveName = "";

          // Now that the save operation is complete, load the next queued cache if necessary.
          if (queuedCacheName != null && queuedCacheName.length() > 0) {
            startLoader(queuedCacheName);
            queuedCacheName = "";
          }
        }
      }
    }
  }

  /**
   * Receives updates from AudioCacheLoader to track the status of the load operation.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
        boolean isMergeAndDelete = intent.getBooleanExtra(
            "com.galravik.unitedkingdomradio.extra.MERGE_AND_DELETE", false);
        if (fileName != null && fileName.length() > 0) {
          // Merge loads are not tracked in pendingLoadName, so they neither set nor clear it.
          if (isMergeAndDelete) {
            if (mergeLoadedCache(fileName)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else {
            // A load finishing after the user switched to another cache is ignored. Only the name
            // that is still active is adopted.
            if (fileName.equals(currentCacheName)) {
              setCurrentCache(fileName, true);
              if (fileName.equals(queuedCacheName)) {
                queuedCacheName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              pendingLoadName = "";
            }
          }
        }
      }
      else if ("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
        boolean isMergeAndDelete = intent.getBooleanExtra(
            "com.galravik.unitedkingdomradio.extra.MERGE_AND_DELETE", false);
        // A missing merge source is flagged so it is not requested again. Nothing is broadcast to
        // listeners.
        if (isMergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        }
        else {
          if (fileName != null && fileName.equals(pendingLoadName)) {
            broadcastError();
            pendingLoadName = "";
          }
        }
      }
      else if ("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingLoadName)) {
          broadcastCancelled(fileName);
          pendingLoadName = "";
        }
      }
      else if ("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
        boolean isMergeAndDelete = intent.getBooleanExtra(
            "com.galravik.unitedkingdomradio.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped silently. Only the tracked normal load reports an
        // error.
        if (!isMergeAndDelete) {
          if (fileName != null && fileName.equals(pendingLoadName)) {
            broadcastError();
            pendingLoadName = "";
          }
        }
      }
    }
  }

  /**
   * Receives updates from AudioCacheUpdater to track the status of the set downloaded operation.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.galravik.unitedkingdomradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String downloadKey = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.KEY");
        if (downloadKey != null && downloadKey.length() > 0) {
          String downloadPath = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.PATH");

          // Downloads recorded into another cache file send their autoplay request here, after the
          // updater has saved them.
          if (intent.getBooleanExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false)) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              }
              catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          // This mirrors removePendingDownload and stopForegroundNotification. The count drops
          // only for keys still pending, so a key already cleared elsewhere is not counted twice.
          if (isPending(downloadKey)) {
            pendingDownloads.remove(downloadKey);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
            broadcastDownloaded(downloadKey, downloadPath);
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(downloadKey, downloadPath);
          }
        }
      }
      else if ("com.galravik.unitedkingdomradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String downloadKey = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.KEY");
        if (downloadKey != null && downloadKey.length() > 0) {
          if (isPending(downloadKey)) {
            pendingDownloads.remove(downloadKey);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.galravik.unitedkingdomradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String downloadKey = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.KEY");
        if (downloadKey != null && downloadKey.length() > 0) {
          if (isPending(downloadKey)) {
            pendingDownloads.remove(downloadKey);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * This initializer must stay below cacheListener. Field initializers run in textual order, so
   * cacheListener is already set here. cacheStatusListener is declared after this line and is
   * still null, which is why onCreate attaches it afterwards.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

  // Cache listeners
  private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
    @Override
    public void onStatusChanged(final String fromUri, final CacheItem.CacheState state) {
      // Every status change marks the cache dirty. saveIfChanged relies on this timestamp.
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.galravik.unitedkingdomradio.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.galravik.unitedkingdomradio.extra.STATUS", state.name());
      intent.putExtra("com.galravik.unitedkingdomradio.extra.FILE", fromUri);
      broadcaster.sendBroadcast(intent);
      if (listener != null) {
        listener.onStatusChanged(fromUri, state);
      }
    }
  };
}
