package com.galravik.unitedkingdomradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track-info lookups (StreamInfoTask, AssetInfoTask, FileInfoTask); an activity keeps the
 * running one in a field to cancel it. Not generic: some activities execute through the raw field, which passes an
 * Object[] of what they hand in, so each task casts its own first parameter.
 * Results are delivered from onPostExecute, on the UI thread, and never after cancel(...).
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** The tags of the retriever's data source, "" for a missing one. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // release() throws IOException since API 33; there is nothing more to free
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
