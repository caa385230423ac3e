package com.galravik.unitedkingdomradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * The device's network and storage state, read without a Context by the cache service and the
 * stations. init(Context) must be called first (AudioCacheService and the base activity do so in
 * onCreate); before that every check answers true, so no download or record is dropped for want of
 * a Context.
 */
public final class NetworkState {

  private static Context appContext;

  private NetworkState() {
  }

  /**
   * Keeps the application context for the checks below.
   * @param context Any context of the app.
   */
  public static void init(Context context) {
    if (context != null) {
      appContext = context.getApplicationContext();
    }
  }

  private static ConnectivityManager getConnectivityManager() {
    return (appContext != null ?
        (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
  }

  /**
   * Determines whether a network connection is up.
   * @return True if connected (or not yet initialised); false otherwise.
   */
  public static boolean isConnected() {
    ConnectivityManager manager = getConnectivityManager();
    if (manager == null) {
      return (true);
    }
    NetworkInfo info = manager.getActiveNetworkInfo();
    return (info != null && info.isConnected());
  }

  /**
   * Determines whether downloads may start on their own (queued downloads resumed): connected, and
   * the user has not restricted background data (Data Saver) for the app.
   * @return True if downloads are allowed; false otherwise.
   */
  public static boolean isDownloadAllowed() {
    ConnectivityManager manager = getConnectivityManager();
    return (isConnected() && (manager == null ||
        ConnectivityManagerCompat.getRestrictBackgroundStatus(manager) !=
            ConnectivityManagerCompat.RESTRICT_BACKGROUND_STATUS_ENABLED));
  }

  /**
   * Determines whether the cache storage can be read, so cached records are kept and checked
   * against their files.
   * @return True if the storage is readable (or not yet initialised); false otherwise.
   */
  public static boolean isCachingAllowed() {
    File root = getStorageRoot();
    return (root == null || root.canRead());
  }

  /**
   * The folder the audio cache lives under: the app's external files folder when shared storage is
   * mounted, otherwise its internal files folder.
   * @return The folder, or null before init.
   */
  static File getStorageRoot() {
    if (appContext == null) {
      return (null);
    }
    File root = appContext.getExternalFilesDir(null);
    return (root != null ? root : appContext.getFilesDir());
  }
}
