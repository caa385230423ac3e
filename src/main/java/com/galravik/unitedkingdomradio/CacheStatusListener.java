package com.galravik.unitedkingdomradio;

/**
 * Told by AudioCacheMap whenever an item's state, completed flag or progress changes.
 */
public interface CacheStatusListener {
  void onStatusChanged(String key, CacheItem.CacheState state);
}
