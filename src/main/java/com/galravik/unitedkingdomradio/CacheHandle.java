package com.galravik.unitedkingdomradio;

import android.app.PendingIntent;

/**
 * What a client of the offline audio cache may ask of it; AudioCacheService implements it.
 */
public interface CacheHandle {
  void setItemProgress(String key, int progress);

  void setItemProgressAndState(String key, int progress, CacheItem.CacheState state);

  void setItemState(String key, CacheItem.CacheState state);

  void setItemCompleted(String key, boolean completed);

  boolean downloadItem(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

  String getCacheDirectory();

  CacheItem getItem(String key);

  boolean isItemAvailable(String key);

  String getItemPath(String keyOrFileName);

  String getItemTempPath(String key);
}
