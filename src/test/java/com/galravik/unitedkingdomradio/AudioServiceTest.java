/*
 * Exercises AudioService under Robolectric, with ShadowMediaPlayer reporting durations,
 * preparation and errors for the test addresses. setUp listens for the service's local state and
 * error broadcasts, binds the service and hands it a two-track playlist. Each test starts commands
 * through send and advances the main looper's clock with idleFor, so the shadow player's
 * preparation, completion or error fires. It then checks the recorded broadcasts, the service's
 * flags and its foreground notification.
 */
package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by the intents the stations send; the MediaPlayer shadow reports the media as a device would. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The three addresses are only keys into ShadowMediaPlayer's media table; nothing is fetched
     * from them.
     */
    private static final String ONE = "http://localhost:8000/one.mp3";
    private static final String TWO = "http://localhost:8000/two.mp3";
    private static final String BROKEN = "http://localhost:8000/broken.mp3";
    /**
     * Playback length in milliseconds; the completion test idles DURATION + 300 so each track
     * passes its end with the 100 ms preparation to spare.
     */
    private static final int DURATION = 5000;
    /**
     * Used both as the playlist id and as the class name the notification's content intent is
     * expected to open.
     */
    private static final String STATION = "com.galravik.unitedkingdomradio.Radio97542";

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Both lists fill in delivery order, and only when the main looper runs, because
     * LocalBroadcastManager delivers through a handler.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Incremented per command so each startCommand gets its own start id, as the system would
     * give.
     */
    private int startId;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and the preparation delay, so each source prepares in 100
        // ms and then plays for 5000 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(DURATION, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new MediaInfo(DURATION, 100));
        MediaInfo broken = new MediaInfo(DURATION, 100);
        // BROKEN prepares normally, then reports MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO 50
        // ms into playback.
        broken.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN), broken);

        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST__STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST__ERROR);
        // An intent's categories must all appear in the filter, so DEFAULT is listed to let
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (AudioService.BROADCAST__ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA__ERROR_MESSAGE));
                } else {
                    states.add(intent.getStringExtra(AudioService.EXTRA__STATE));
                }
            }
        }, filter);

        // Bound as a station binds it, then handed the station's playlist.
        Intent bind = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, context, AudioService.class);
        bind.putExtra(AudioService.EXTRA__PLAYER_TYPE, 3);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind is called directly, and the binder's serviceRef gives the service instance the
        // tests drive.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceRef.get();

        playlist = new Playlist();
        playlist.id = STATION;
        playlist.name = "Station";
        playlist.items.add(new AudioItem(ONE, "One", "", AudioItem.TrackType.FILE));
        playlist.items.add(new AudioItem(TWO, "Two", "", AudioItem.TrackType.FILE));
        // Tests read this same object's current index and append to its items after this call, so
        // they rely on the service keeping it rather than a copy.
        service.setPlaylist(playlist);
    }

    /**
     * Delivers one start command with the action and track index, then runs what is already queued
     * on the main looper without moving its clock; timed player events need idleFor. The tests
     * pass -1 with pause and next.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        intent.putExtra(AudioService.EXTRA__TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA__PLAYER_TYPE, 3);
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock forward, firing every scheduled player event that falls inside the
     * span.
     */
    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The title is set as soon as the command runs, but Preparing and Playing need the 100 ms
     * preparation, which idleFor(200) covers.
     */
    @Test
    public void playBroadcastsPreparingThenPlayingWithNotificationBackToStation() {
        send(service.getPlayAction(), 1);
        assertEquals("Two", service.getNowPlayingText());
        idleFor(200);

        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(STATION, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    /**
     * Playing again after a pause resumes rather than restarting: the position cannot go back, and
     * no second Preparing appears after Paused.
     */
    @Test
    public void pauseResumesOnPlay() {
        send(service.getPlayAction(), 0);
        idleFor(200);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= pausedAt);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
    }

    /**
     * Starting on index 1, the last track, repeat ALL wraps to index 0 after 5300 ms and keeps
     * playing. With repeat OFF, next from 0 reaches the last track, and its completion must end in
     * Stopped.
     */
    @Test
    public void completionWrapsWithRepeatAllAndStopsWithRepeatOff() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        idleFor(DURATION + 300);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        idleFor(DURATION + 300);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    /**
     * Station Radio97543's playlist is not loaded, so the service is expected to fire the
     * immutable load PendingIntent at that station's manager. It must then wait for
     * PLAYLIST_LOADED under the given prefix before playing track 1.
     */
    @Test
    public void downloadAutoplayReloadsThePlaylistThroughItsManager() {
        String prefix = "com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.";
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent(prefix + "action.LOAD").setClassName(context, "com.galravik.unitedkingdomradio.Radio97543_PlaylistManager");
        Intent play = new Intent(AudioService.ACTION__PLAY, null, context, AudioService.class);
        play.putExtra(AudioService.EXTRA__TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA__PLAYER_TYPE, 3);
        play.putExtra(AudioService.EXTRA__PLAYLIST_ID, "com.galravik.unitedkingdomradio.Radio97543");
        play.putExtra(AudioService.EXTRA__PLAYLIST_MANAGER_PREFIX, prefix);
        play.putExtra(AudioService.EXTRA__TITLE, "Two");
        play.putExtra(AudioService.EXTRA__PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        // Robolectric records services started through the PendingIntent, so the next started
        // service must carry the manager's LOAD action.
        assertEquals(prefix + "action.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // What the manager does after loading the saved file.
        Playlist loaded = new Playlist();
        loaded.id = "com.galravik.unitedkingdomradio.Radio97543";
        loaded.items.addAll(playlist.items);
        // The test plays the manager's part by hand; the items are the shared playlist's, so index
        // 1 is TWO.
        AudioService.onPlaylistLoaded(loaded);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idleFor(200);

        assertEquals(loaded, service.getPlaylist());
        assertEquals(TWO, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    /**
     * BROKEN becomes index 2; 300 ms covers its 100 ms preparation plus the error 50 ms into
     * playback, after which exactly one error naming the title must arrive.
     */
    @Test
    public void unplayableSourceBroadcastsError() {
        playlist.items.add(new AudioItem(BROKEN, "Broken", "", AudioItem.TrackType.FILE));
        send(service.getPlayAction(), 2);
        idleFor(300);

        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Broken"));
        assertTrue(service.isStopped());
    }
}
