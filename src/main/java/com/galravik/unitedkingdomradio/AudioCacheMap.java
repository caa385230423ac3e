package com.galravik.unitedkingdomradio;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of the offline audio cache, by key (the item's URI). At most maxEntries records are
 * kept: adding one more drops the least recently used record and deletes its file, which is
 * reported to deleteListener. Every change of a record's state, completed flag or progress is
 * reported to statusListener. The map is saved and loaded as JSON (writeTo, readFrom) by
 * AudioCacheSaver and AudioCacheLoader. Its methods may be called from any thread.
 */
public class AudioCacheMap {

  /**
   * Told of the files the map deletes on its own.
   */
  public interface DeleteListener {
    void onFileDeleted(String key, String fileName, boolean deleted);
  }

  /** A map that holds nothing; AudioCacheService replaces it with a real one. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public DeleteListener deleteListener;
  public CacheStatusListener statusListener;

  private final int maxEntries;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
  private String directory;

  /**
   * @param maxEntries The most records kept; 0 or less for no limit.
   * @param deleteListener Told of files deleted when records are dropped, or null.
   */
  public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
    this.maxEntries = maxEntries;
    this.deleteListener = deleteListener;
  }

  public synchronized boolean contains(String key) {
    return (key != null && this.items.containsKey(key));
  }

  /**
   * An item is available when the cache holds a record for it, whatever its state.
   */
  public synchronized boolean isAvailable(String key) {
    return (contains(key));
  }

  /**
   * @return The record, or an empty item (never null) if there is none.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = (key != null ? this.items.get(key) : null);
    return (item != null ? item : CacheItem.empty());
  }

  public synchronized CacheItem.CacheState getState(String key) {
    return (getItem(key).state);
  }

  public synchronized void setState(String key, CacheItem.CacheState state) {
    CacheItem item = obtain(key);
    if (item.state != state) {
      item.state = state;
      notifyStatus(key, item);
    }
  }

  public synchronized void setCompleted(String key, boolean completed) {
    CacheItem item = obtain(key);
    if (item.completed != completed) {
      item.completed = completed;
      notifyStatus(key, item);
    }
  }

  public synchronized void setProgress(String key, int progress) {
    CacheItem item = obtain(key);
    if (item.progress != progress) {
      item.progress = progress;
      notifyStatus(key, item);
    }
  }

  public synchronized void setProgressAndState(String key, int progress,
                                               CacheItem.CacheState state) {
    CacheItem item = obtain(key);
    if (item.progress != progress || item.state != state) {
      item.progress = progress;
      item.state = state;
      notifyStatus(key, item);
    }
  }

  /**
   * @param keyOrFileName An item's key, or a bare file name inside the cache directory.
   * @return The full path of the item's file, or of the named file.
   */
  public synchronized String getPath(String keyOrFileName) {
    CacheItem item = (keyOrFileName != null ? this.items.get(keyOrFileName) : null);
    return (getDirectory() + "/" + (item != null ? item.fileName : keyOrFileName));
  }

  public synchronized String getTempPath(String key) {
    return (getItem(key).tempPath);
  }

  /**
   * @return The path an item's file is written to while it downloads (see HttpDownloader).
   */
  public synchronized String createTempPath(String key) {
    return (getPath(key) + HttpDownloader.PART_SUFFIX);
  }

  public synchronized void setTempPath(String key, String tempPath) {
    obtain(key).tempPath = tempPath;
  }

  /**
   * The cache directory, resolved on first use under NetworkState's storage root.
   * @return The directory path, or "" while no storage root is known.
   */
  public synchronized String getDirectory() {
    if (this.directory == null) {
      File root = NetworkState.getStorageRoot();
      if (root == null) {
        return ("");
      }
      this.directory = new File(root, "audio_cache").getAbsolutePath();
    }
    return (this.directory);
  }

  /**
   * Copies the other map's records into this one; they replace records with the same key.
   */
  public void mergeFrom(AudioCacheMap other) {
    if (other == null || other == this) {
      return;
    }
    Map<String, CacheItem> copy;
    synchronized (other) {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      this.items.putAll(copy);
      trim();
    }
  }

  /**
   * Writes the records as JSON.
   */
  public synchronized void writeTo(OutputStream out) throws IOException {
    try {
      JSONArray array = new JSONArray();
      for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
        CacheItem item = entry.getValue();
        array.put(new JSONObject()
            .put("key", entry.getKey())
            .put("fileName", item.fileName)
            .put("state", item.state.name())
            .put("completed", item.completed)
            .put("progress", item.progress)
            .put("tempPath", item.tempPath));
      }
      JSONObject root = new JSONObject().put("items", array);
      out.write(root.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * Reads records written by writeTo.
   * @return A new map without listeners.
   */
  public static AudioCacheMap readFrom(byte[] data) throws IOException {
    try {
      JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
      AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      JSONArray array = root.getJSONArray("items");
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.getJSONObject(i);
        CacheItem item = new CacheItem();
        item.fileName = object.getString("fileName");
        item.state = CacheItem.CacheState.valueOf(object.getString("state"));
        item.completed = object.getBoolean("completed");
        item.progress = object.getInt("progress");
        item.tempPath = (object.isNull("tempPath") ? null : object.getString("tempPath"));
        cache.items.put(object.getString("key"), item);
      }
      return (cache);
    }
    catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns the key's record, adding it (with its file name) if there is none.
   */
  private CacheItem obtain(String key) {
    CacheItem item = this.items.get(key);
    if (item == null) {
      item = new CacheItem();
      item.fileName = makeFileName(key);
      this.items.put(key, item);
      trim();
    }
    return (item);
  }

  /**
   * Drops the least recently used records over the limit and deletes their files.
   */
  private void trim() {
    Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
    while (this.maxEntries > 0 && this.items.size() > this.maxEntries) {
      Map.Entry<String, CacheItem> eldest = iterator.next();
      iterator.remove();
      File file = new File(getDirectory(), eldest.getValue().fileName);
      if (file.exists()) {
        boolean deleted = file.delete();
        if (this.deleteListener != null) {
          this.deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
        }
      }
    }
  }

  private void notifyStatus(String key, CacheItem item) {
    if (this.statusListener != null) {
      this.statusListener.onStatusChanged(key, item.state);
    }
  }

  /**
   * A file name unique to the key: its SHA-1 in hex, plus the key's file extension if it has one.
   */
  private static String makeFileName(String key) {
    StringBuilder name = new StringBuilder();
    try {
      for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
        name.append(String.format("%02x", b));
      }
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    String extension = MimeTypeMap.getFileExtensionFromUrl(key);
    if (extension != null && extension.length() > 0) {
      name.append('.').append(extension);
    }
    return (name.toString());
  }
}
