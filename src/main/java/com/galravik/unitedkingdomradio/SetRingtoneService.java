/*
 * Each intent is handled on the IntentService's worker thread: onHandleIntent checks the track,
 * copyToExternalStorage picks the public folder from the requested type and fills a new file from
 * the stream open() returns, mediaValues builds the media-store row for that file, and the
 * inserted row's URI becomes the system default for that type. An IOException,
 * IllegalArgumentException or SecurityException at any step is printed and makes the local
 * broadcast ERROR instead of RINGTONE_SET.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset under the playlist's folder,
 * a file or a web address) to the matching public folder on external storage, adds it to the media store and makes it
 * the default. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA__AUDIO_ITEM = "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA__AUDIO_FOLDER = "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA__RINGTONE_TYPE = "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST__RINGTONE_SET = "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST__ERROR = "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA__AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA__AUDIO_FOLDER);
        // A missing type extra means the ringtone itself.
        int type = intent.getIntExtra(EXTRA__RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that an exception thrown before the last step leaves the error
        // broadcast in place.
        String result = BROADCAST__ERROR;
        try {
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException("No track");
            }
            File file = copyToExternalStorage(item, folder, type);
            // The content URI is chosen from the copied file's path, so the row goes to the store
            // that matches where the file lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    mediaValues(item, file, type));
            if (uri == null) {
                throw new IOException("Not added to the media store: " + file);
            }
            // A SecurityException from this call, as when the app may not write system settings,
            // also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST__RINGTONE_SET;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // Every category an intent carries must be listed in a receiver's filter, so receivers of
        // these broadcasts need CATEGORY_DEFAULT in theirs.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; any other value,
        // TYPE_RINGTONE included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Named after the last segment of the item's URI, e.g. "tones/beep.mp3" gives "beep.mp3";
        // a file of that name already there is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed even when a read or write fails; the copy runs in 8 KiB chunks
        // until read returns -1.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder, e.g. folder "tones" and uri
            // "beep.mp3" open "tones/beep.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        // A "file:" URI is reduced to its path; anything else is taken as a plain file path.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static ContentValues mediaValues(AudioItem item, File file, int type) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For each of the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }
}
