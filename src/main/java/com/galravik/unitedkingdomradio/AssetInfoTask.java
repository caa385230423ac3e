package com.galravik.unitedkingdomradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. Parameter: its AssetFileDescriptor (closed when done).
 * The callback gets the tags, or null when they could not be read.
 */
public final class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already unusable
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
