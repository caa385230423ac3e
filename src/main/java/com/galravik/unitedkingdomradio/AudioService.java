package com.galravik.unitedkingdomradio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist's items with MediaPlayer. The stations bind to it (START), hand it their playlist,
 * send it PLAY, PAUSE, STOP, NEXT and PREVIOUS, and follow its local broadcasts. While playing it runs in the
 * foreground with a notification that leads back to the station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION__PLAY = "com.galravik.unitedkingdomradio.audio.action.PLAY";
    public static final String ACTION__PAUSE = "com.galravik.unitedkingdomradio.audio.action.PAUSE";
    public static final String ACTION__STOP = "com.galravik.unitedkingdomradio.audio.action.STOP";
    public static final String ACTION__NEXT = "com.galravik.unitedkingdomradio.audio.action.NEXT";
    public static final String ACTION__PREVIOUS = "com.galravik.unitedkingdomradio.audio.action.PREVIOUS";

    public static final String EXTRA__TRACK_INDEX = "com.galravik.unitedkingdomradio.extra.TRACK_INDEX";
    public static final String EXTRA__PLAYER_TYPE = "com.galravik.unitedkingdomradio.extra.PLAYER_TYPE";
    /** Download autoplay: the playlist's id (its station's class name). */
    public static final String EXTRA__PLAYLIST_ID = "com.galravik.unitedkingdomradio.extra.PLAYLIST_ID";
    /** Download autoplay: the station's PlaylistManager action prefix, ending with a dot. */
    public static final String EXTRA__PLAYLIST_MANAGER_PREFIX = "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX";
    /** Download autoplay: the track's title, shown while the playlist is reloaded. */
    public static final String EXTRA__TITLE = "com.galravik.unitedkingdomradio.extra.TITLE";
    /** Download autoplay: a PendingIntent that makes the station's PlaylistManager load the saved playlist. */
    public static final String EXTRA__PLAYLIST_LOAD_INTENT = "com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST__STATE_CHANGED = "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED";
    public static final String BROADCAST__POSITION_CHANGED = "com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED";
    public static final String BROADCAST__NOW_PLAYING_TEXT_CHANGED = "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST__TRACK_CHANGED = "com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED";
    public static final String BROADCAST__ERROR = "com.galravik.unitedkingdomradio.broadcast.ERROR";
    public static final String EXTRA__STATE = "com.galravik.unitedkingdomradio.extra.STATE";
    public static final String EXTRA__SEEK_POSITION = "com.galravik.unitedkingdomradio.extra.SEEK_POSITION";
    public static final String EXTRA__NOW_PLAYING_TEXT = "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA__ERROR_MESSAGE = "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE";

    /** The id of the notification channel named R.string.audio_manager_notification_channel. */
    public static final String NOTIFICATION_CHANNEL_ID = "com.galravik.unitedkingdomradio.audio_manager";
    private static final int NOTIFICATION_ID = 1;

    /** The last playlist a PlaylistManager handed over (see onPlaylistLoaded). */
    private static volatile Playlist handedPlaylist;

    /** The kind of player the stations asked for; they always set 3. Sent back with STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The item the player holds; it stays the same when a station hands over a new copy of the playlist. */
    private AudioItem currentItem;
    /** The playlist index currentItem was played at; the stations move the playlist's own index before they send PLAY. */
    private int currentItemIndex;
    private String nowPlayingText = "";
    /** True while a download autoplay waits for its playlist; any user action through setAutoPlay(false) cancels it. */
    private boolean autoPlay;
    private BroadcastReceiver playlistLoadedReceiver;
    private LocalBroadcastManager broadcastManager;

    /** Called by a PlaylistManager after a fresh load, before it broadcasts PLAYLIST_LOADED. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handedPlaylist = playlist;
    }

    /** Called by a PlaylistManager after an expansion, with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA__PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION__PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA__PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA__TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA__PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA__PLAYLIST_LOAD_INTENT);
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                reloadAndPlay(playlistId, index, intent.getStringExtra(EXTRA__PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA__TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION__PAUSE.equals(action)) {
            pause();
        } else if (ACTION__STOP.equals(action)) {
            resetPlayback();
        } else if (ACTION__NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION__PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterPlaylistLoadedReceiver();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION__PLAY;
    }

    public String getPauseAction() {
        return ACTION__PAUSE;
    }

    public String getStopAction() {
        return ACTION__STOP;
    }

    public String getNextAction() {
        return ACTION__NEXT;
    }

    public String getPrevAction() {
        return ACTION__PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item the player holds (also after a stop), null if none was played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playback position in milliseconds, -1 if the player has none. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True if nothing is loaded in the player. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True if the player holds a track (preparing, playing or paused). */
    public boolean hasCurrentTrack() {
        return player != null && currentItem != null;
    }

    /** True if the current track comes from the network rather than the app's assets or a file. */
    public boolean isStreaming() {
        return hasCurrentTrack() && !currentItem.isAsset() && currentItem.uri != null
                && (currentItem.uri.startsWith("http://") || currentItem.uri.startsWith("https://"));
    }

    /** Turns a waiting download autoplay on or off; the stations turn it off whenever the user acts. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Releases the player and stops; the next PLAY of the same track starts it from the beginning. */
    public void resetPlayback() {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    /** Plays the item at the index, resumes it if it is the paused one; -1 plays the playlist's current or first item. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        if (player != null && index == currentItemIndex && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
                showNotification();
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            resetPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        currentItemIndex = index;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
            return;
        }
        sendLocalBroadcast(new Intent(BROADCAST__TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        setNowPlayingText(titleOf(item));
        showNotification();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition();
            stopForeground(false);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
            sendPosition();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        if (playlist == null || playlist.getCurrentIndex() == -1) {
            resetPlayback();
        } else {
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    /** Drops the player after a failed track, then reports the error (after STATE_CHANGED, so the station shows it). */
    private void fail(AudioItem item) {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST__ERROR);
        intent.putExtra(EXTRA__ERROR_MESSAGE, getString(R.string.audio_error_playing, titleOf(item)));
        sendLocalBroadcast(intent);
    }

    /** The item's title, or its uri if it has none. */
    private static String titleOf(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * Download autoplay for a playlist the service does not hold: asks the station's PlaylistManager to load the saved
     * playlist and plays the track once that manager broadcasts PLAYLIST_LOADED, unless a user action cancelled it.
     */
    private void reloadAndPlay(String playlistId, int index, String managerPrefix, String title, PendingIntent loadIntent) {
        unregisterPlaylistLoadedReceiver();
        autoPlay = true;
        if (title != null) {
            nowPlayingText = title;
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterPlaylistLoadedReceiver();
                Playlist loaded = handedPlaylist;
                if (autoPlay && loaded != null && playlistId.equals(loaded.id)) {
                    autoPlay = false;
                    playlist = loaded;
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterPlaylistLoadedReceiver();
        }
    }

    private void unregisterPlaylistLoadedReceiver() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist carries the state, so the stations' lists can mark the row that is playing.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST__STATE_CHANGED);
        intent.putExtra(EXTRA__STATE, newState.name());
        intent.putExtra(EXTRA__PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST__NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA__NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private void sendPosition() {
        Intent intent = new Intent(BROADCAST__POSITION_CHANGED);
        intent.putExtra(EXTRA__SEEK_POSITION, getPosition());
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Runs in the foreground with a notification whose tap opens the playlist's station with fromNotification. */
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        if (playlist.id != null) {
            open.setClassName(this, playlist.id);
        }
        open.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.name)
                .setContentIntent(contentIntent)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
