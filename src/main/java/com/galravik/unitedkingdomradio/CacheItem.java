package com.galravik.unitedkingdomradio;

/**
 * One record of the offline audio cache, kept by AudioCacheMap under the item's key (its URI).
 */
public class CacheItem {

  /**
   * Download and playback state of a cached item. The service sets QUEUED, DOWNLOADING,
   * DOWNLOADED, READY, CANCELLED and ERROR; the station screens also record NONE, PLAYING,
   * STREAMING, PAUSED and STOPPED. name() is what the STATUS extra carries and what is saved.
   */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED,
    ERROR
  }

  /** The item's state. */
  public CacheState state = CacheState.NONE;
  /** True once the file is fully downloaded and kept in the cache. */
  public boolean completed;
  /** The file name inside the cache directory (see AudioCacheMap.getPath). */
  public String fileName = "";
  /** Bytes downloaded, or the saved playback position the stations reset to 0. */
  public int progress;
  /** Where the file is written while it downloads. */
  public String tempPath = "";

  /**
   * Returns a new item that is in no cache: state NONE, not completed, no file name.
   * @return An empty item.
   */
  public static CacheItem empty() {
    return (new CacheItem());
  }
}
