package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: action SET_DOWNLOADED
 * marks extra KEY completed and DOWNLOADED in the cache named by AUDIO_CACHE_FILENAME (the
 * registered map, else the file, else a new map) and saves that file. It then broadcasts SAVED,
 * CANCELLED or ERROR with all the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 * It is started as a foreground service and enters the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
  }

  @Override
  public void onDestroy() {
    this.cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null ||
        !"com.galravik.unitedkingdomradio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String cacheFileName = intent.getStringExtra(
        "com.galravik.unitedkingdomradio.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.KEY");
    String result = "ERROR";
    if (cacheFileName != null && cacheFileName.length() > 0 && key != null && key.length() > 0) {
      try {
        AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
        if (cache == null) {
          cache = AudioCacheLoader.load(this, cacheFileName);
        }
        if (cache == null) {
          cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        cache.setCompleted(key, true);
        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
        if (this.cancelled) {
          result = "CANCELLED";
        }
        else {
          AudioCacheSaver.save(this, cacheFileName, cache);
          result = "SAVED";
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.galravik.unitedkingdomradio.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
