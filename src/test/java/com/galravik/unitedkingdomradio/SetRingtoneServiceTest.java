/*
 * Checks that SetRingtoneService, given an intent naming an asset track, its asset folder and the
 * notification type, writes the asset's bytes to a file, inserts a row for it into the media
 * store, makes that row the default notification sound and sends a local broadcast with the
 * outcome. MediaProvider is registered under the media store's authority, so the service's inserts
 * land in its list. setUp also registers a receiver that records each broadcast action.
 * setAsNotificationSound runs the service on the test thread and then drains the main looper, so
 * both tests can assert right after it returns.
 */
package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService handling the intent a station sends; the test's media provider stands for the device's. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The device's media store: keeps what is inserted and reports its MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row i of this list is the row with id i + 1, so ids follow insert order.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids start at 1: the first insert answers with the given uri plus /1, which is the id
            // the first test expects as the default sound.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            // Finds the row by the id at the end of the uri; after one insert, id 1 gives that
            // row's MIME type, while id 0 or id 2 gives null.
            int id = (int) ContentUris.parseId(uri);
            return id >= 1 && id <= inserted.size() ? inserted.get(id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private MediaProvider mediaProvider;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY sends resolver calls on media store uris to this
        // provider instead of a real one.
        mediaProvider = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // One filter covers both outcome actions, so the list records which one came and whether
        // more than one came.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST__RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST__ERROR);
        // An intent matches only if the filter holds all of the intent's categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setAsNotificationSound(String assetName) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA__AUDIO_ITEM, new AudioItem(assetName, "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA__AUDIO_FOLDER, "ringtones");
        intent.putExtra(SetRingtoneService.EXTRA__RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // create() gives the service its context; calling onHandleIntent directly runs the work on
        // the test thread instead of the IntentService worker.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver only sees the
        // broadcasts once it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        setAsNotificationSound("tone.ogg");

        // Exactly one broadcast, the success action; an extra error broadcast would fail this too.
        assertEquals(List.of(SetRingtoneService.BROADCAST__RINGTONE_SET), broadcasts);
        ContentValues values = mediaProvider.inserted.get(0);
        // The row is flagged for notifications and not for ringtones, which follows from
        // TYPE_NOTIFICATION in the intent.
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        byte[] asset;
        try (InputStream in = context.getAssets().open("ringtones/tone.ogg")) {
            asset = in.readAllBytes();
        }
        // The file that the row's DATA column names must hold the asset byte for byte.
        assertArrayEquals(asset, Files.readAllBytes(new File(values.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Id 1 is the first and only row inserted, so the default points at the row this service
        // added.
        assertEquals(1, ContentUris.parseId(set));
    }

    @Test
    public void missingTrackBroadcastsError() {
        setAsNotificationSound("missing.ogg");

        // An asset that cannot be opened gives only the error action and leaves the default
        // notification sound unset (null).
        assertEquals(List.of(SetRingtoneService.BROADCAST__ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
