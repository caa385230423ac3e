package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under the name in extra FILENAME to that file in the
 * app's files folder, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a
 * foreground service and enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Writes the map to the cache file; a failed write leaves the previous file in place.
   */
  static void save(Context context, String cacheFileName, AudioCacheMap cache) throws IOException {
    AtomicFile file = new AtomicFile(context.getFileStreamPath(cacheFileName));
    FileOutputStream out = file.startWrite();
    try {
      cache.writeTo(out);
      file.finishWrite(out);
    }
    catch (IOException e) {
      file.failWrite(out);
      throw e;
    }
  }

  /**
   * The notification the saver and the updater show while they work, on the cache's channel.
   */
  static Notification buildNotification(Context context) {
    return (new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_saving_cache))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
  }

  @Override
  public void onDestroy() {
    this.cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String cacheFileName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
    String result = "ERROR";
    if (cache != null) {
      if (this.cancelled) {
        result = "CANCELLED";
      }
      else {
        try {
          save(this, cacheFileName, cache);
          result = "SAVED";
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    Intent broadcast = new Intent("com.galravik.unitedkingdomradio.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME", cacheFileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
