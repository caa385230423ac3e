package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;

/**
 * Loads an audio cache file (extra FILENAME, in the app's files folder), registers the map with
 * AudioCacheService under that name and then broadcasts LOADED; otherwise FILE_NOT_FOUND, CANCELLED
 * or ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE as they came in.
 */
public class AudioCacheLoader extends IntentService {

  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * Reads a cache file written by AudioCacheSaver.save.
   * @return The map, or null if the file does not exist.
   */
  static AudioCacheMap load(Context context, String cacheFileName) throws IOException {
    File file = context.getFileStreamPath(cacheFileName);
    if (!file.exists()) {
      return (null);
    }
    return (AudioCacheMap.readFrom(new AtomicFile(file).readFully()));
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
    String result = "ERROR";
    if (cacheFileName != null && cacheFileName.length() > 0) {
      try {
        AudioCacheMap cache = load(this, cacheFileName);
        if (cache == null) {
          result = "FILE_NOT_FOUND";
        }
        else if (this.cancelled) {
          result = "CANCELLED";
        }
        else {
          AudioCacheService.registerCache(cacheFileName, cache);
          result = "LOADED";
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.galravik.unitedkingdomradio.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.galravik.unitedkingdomradio.extra.FILENAME", cacheFileName);
    broadcast.putExtra("com.galravik.unitedkingdomradio.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.galravik.unitedkingdomradio.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
