package com.galravik.unitedkingdomradio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleteResult(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  /**
   * @param paths The files to delete.
   * @return True if every file was deleted; false otherwise.
   */
  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = (paths.length > 0);
    for (String path : paths) {
      deleted &= (path != null && new File(path).delete());
    }
    return (deleted);
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    this.callback.onDeleteResult(deleted);
  }
}
