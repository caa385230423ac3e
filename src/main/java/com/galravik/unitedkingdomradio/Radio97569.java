/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a time label and a blinking time display. The playlist is either
 * built from resource arrays or loaded and expanded by Radio97569_PlaylistManager. That manager
 * passes playlists both ways through its static loaded-playlist slot and replies with local
 * broadcasts. onCreate starts the load, onStart binds the audio service and registers three
 * receivers, and onStop saves, unbinds and unregisters, so the receivers only run between onStart
 * and onStop. Context menu entries set ringtones after permission checks, share a track, or open a
 * track information dialog that background lookup tasks fill in.
 */
package com.galravik.unitedkingdomradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio97569 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;

    /**
     * Mirrors AudioService broadcasts into the controls and the list. Each broadcast is dropped at
     * once unless the bound service is playing this activity's playlist, so playback started from
     * another playlist never changes this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for an unknown name and for a missing (null) extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the title is read from the service and the pause button
                    // shown. The time label starts blinking, and the seek bar and time go back to
                    // zero, so the label never shows the previous track's position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The label is forced visible because the blink runnable may have left it
                        // INVISIBLE during an earlier blink phase.
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        // On pause only the buttons switch back to play and the blinking stops;
                        // position, seek bar and title are kept as they were.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi writes the current position and, while the service
                        // plays, queues progressUpdater so the time keeps advancing once a second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again by id before
                        // being reset here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it holds something other than the
                        // no_track string, so the no_track placeholder survives a stop while a
                        // real track title does not.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change makes the adapter rebind all rows, so the rows are redrawn
                // against the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                String message;
                // Position updates move the seek bar when one is cached and always rewrite the
                // time label; a missing extra counts as position 0 and TimeFormatter turns the
                // number into text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    message = TimeFormatter.format(position);
                    setTimeText(message);
                }
                else {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no_track string. A non-empty text
                // is blanked when the service is stopped and the label already holds something
                // other than no_track, which matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                // Errors replace the title with the service's message; a broadcast without a
                // message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Radio97569_PlaylistManager. Loaded and expanded playlists are taken
     * from the manager's static slot rather than from the intent, and a load that produced nothing
     * falls back to expanding the playlist from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, against the old playlist. A
                // service with no playlist at all also counts as playing this one, so the new
                // playlist is handed to it below.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes come from the saved preferences, so a freshly loaded file never
                // overrides the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97569_PlaylistManager.getLoadedPlaylist();
                // A null slot means nothing was handed over, and the receiver then leaves the
                // playlist, list and service untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A freshly loaded playlist takes its repeat mode from getRepeatMode, and its
                    // shuffle mode from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // synchronizePlaylist copies the service's current index and playback state
                    // into the new playlist before refreshList rebuilds the rows from it. The
                    // loaded result is then written back through savePlaylist.
                    synchronizePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Stopping the blinker keeps the time label still while the service is paused
                    // on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expandPlaylist rebuilds the playlist from the resource arrays and shows the
                // refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, but this branch does not call savePlaylist,
                // since the expand request already carries SAVE_AFTER_EXPANDING. The refresh
                // spinner is hidden even when no playlist arrived.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97569_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshList();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it hides the spinner so it does not keep spinning
                // after a failed expansion.
                String errorString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * what the audio service is doing. It returns true when any record changed, and onPostExecute
     * then redraws the list. The activity field must be set before execute, because doInBackground
     * reads it without a null check.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio97569 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;
            // With no playlist or no cache service nothing is checked and the task reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Cached files only count as present while caching is allowed, so with caching
                // disallowed every completed record below is marked incomplete.
                boolean isOfflineAllowed = NetworkState.isCachingAllowed();
                boolean isAutoDownloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Tracks are compared with the service's current item only when the service
                    // plays this playlist; otherwise AudioItem.empty() is used for the comparison.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancelling the task, as onStop does, ends the loop before the next
                        // track; the record changes made so far stay in the cache service.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (activity.cacheService.isItemAvailable(trackUri)) {
                                CacheItem item = activity.cacheService.getItem(trackUri);
                                // A completed record whose file is missing, or whose file name is
                                // null or empty, is marked incomplete.
                                if (item.completed) {
                                    boolean fileExists = isOfflineAllowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getItemPath(item.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemCompleted(trackUri, false);
                                        isChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isOfflineAllowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getItemPath(item.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemCompleted(trackUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // A queued record is downloaded only when automatic download is
                                // allowed, the track is downloadable and it is not a live stream.
                                // Requesting the download does not count as a change.
                                if (isAutoDownloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(track.uri);
                                        }
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. This runs whether or not
                            // the track already had a cache record.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run, and playback markers
                    // are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.cacheService.isItemAvailable(trackUri)) {
                                CacheItem item = activity.cacheService.getItem(trackUri);
                                if (item.completed) {
                                    boolean fileExists = isOfflineAllowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getItemPath(item.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemCompleted(trackUri, false);
                                        isChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isOfflineAllowed && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getItemPath(item.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemCompleted(trackUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return isChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // Only a run that changed something rebinds the list, and only while the RecyclerView
            // exists.
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved under StatusText across recreation and
     * compared with no_track to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Status-bar swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean configChanging;
    /**
     * Toolbar refresh entry, or null while the menu is not built or has no refresh entry;
     * showRefreshAction remembers the request in startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist is expandable, which keeps the refresh entry in the options menu; it
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Spinner request made before the menu existed; onCreateOptionsMenu honours it, and it is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * -1 means not yet set. onCreate replaces it with StationNames.getDefaultId.
     */
    int accentColor = -1;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission step is in flight, and -1
     * otherwise. The same value is the request code given to requestPermissions.
     */
    private int permissionRequestCode = -1;
    /**
     * Context-menu position of the track waiting for a permission result, -1 when none;
     * setRingtone later receives it as the track index.
     */
    private int pendingRingtoneType = -1;
    /**
     * Whether the track resources describe a playlist the manager loads and expands; it decides
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The activity's own playlist. Loads, expansions and the audio connection replace it as a
     * whole, the last one with the service's object when both hold the same playlist.
     */
    private Playlist playlist;
    private CacheHandle cacheRequest;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; it is -1 when there is none or
     * once refreshList or the audio connection has used it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set for a fresh launch that did not come from a notification: the first track plays once
     * both playlist and service are ready, unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcasts;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick series of messages replaces the text shown instead of
     * queueing one toast after another.
     */
    private Toast toast = null;

    /**
     * Starting colors kept when no toolbar theme or swatch supplies one; applyThemeColors
     * overwrites them otherwise.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, not when onStop
     * unbinds.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * audioBinding is set when bindService is called and cleared only in onStop. onStop unbinds
     * when either flag is set, and onStart binds only when neither is.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean audioBinding = false;

    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView, so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These flags gate the context-menu entries, and onContextItemSelected checks them again
     * before acting on a chosen entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareButtonVisible = true;

    /**
     * Visibility the next blink tick applies to the time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables can close and open dialogs
     * from lookup callbacks.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * State of the track information dialog. It is saved in onSaveInstanceState and restored in
     * onCreate, so after recreation the dialog reopens with the same text and scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingTrack and pendingTask describe a lookup in progress; both are cleared when it ends,
     * is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Stream URL whose lookup last failed. isNewUrl compares against it so the same stream is not
     * queried again, and it is saved under the LastBad7Html key.
     */
    volatile String lastFailedUrl;

    /**
     * Builds "title (album, artist, year)" and leaves out missing parts, then appends the URI for
     * tracks with a link. For example, title "T", no album, artist "X" and year "Y" give "T (X,
     * Y)". Without a title only the URI is used, with no link check. A non-empty result is wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String message = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message = message + title + " (";
                    if (hasAlbum) {
                        message = message + album;
                        if (hasArtist) {
                            message = message + ", " + artist;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        message = message + artist;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message = message + year;
                    }
                    message = message + ")";
                }
                else {
                    message = message + title;
                }
                if (track.hasShareableUri()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + track.uri;
                }
            }
            else {
                String filePath = track.uri;
                if (filePath != null && filePath.length() > 0) {
                    message = track.uri;
                }
            }
        }
        // listening_to receives the description as its format argument. An empty description
        // returns an empty string, and the share handlers then use the station name instead.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes. From API
     * 23 on, Settings.System.canWrite reports the user's special grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    // Phones without a telephony radio cannot use a ringtone
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, and only PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new; any other URL is new unless it equals the last failed one.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Asks the manager service to load the saved JSON playlist and passes how old the saved file
     * may be, in milliseconds. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.action.LOAD", null, this, Radio97569_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97569_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no swatch color: the text color then comes from the toolbar theme when one is set
     * and otherwise stays as it was. iconColor becomes the theme's accent for that text color. The
     * play, pause and stop images and both labels are tinted with textColor, and views that are
     * missing are skipped.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = toolbarSwatchColor;
            }
        }
        else {
            textColor = toolbarSwatchColor;
        }
        iconColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(textColor);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(textColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.stop);
            if (imageView != null) {
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for type 1 (RingtoneManager.TYPE_RINGTONE). Each failure shows a long
     * toast. Only a track that passes all of them starts SetRingtoneService with the item, the
     * playlist folder and the type; notification and alarm sounds skip the telephony check.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // getRingtoneTypeName accepts only 1, 2 and 4, which are the values
                        // handleRingtoneRequest and onRequestPermissionsResult pass in.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the stream lookup's result, either resolved stream data or TrackInfo2.empty(). It
     * clears the pending lookup at once and then, on the UI handler, removes progress dialog 3 and
     * shows information dialog 2. Artist, album and year are always blanked for streams.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // With no data only the playlist title is shown. Otherwise a non-empty song
                    // title goes under the playlist title after a blank line, and the server
                    // figures fill the shoutcast section one per line, with a nonzero status shown
                    // as online.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast =
                            getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * different objects. It is stored under PLAYLIST_MODE, so getPlaylistMode and newly built
     * playlists pick it up; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat, except that the service is told through setRepeatMode rather than
     * by editing its playlist. The mode is stored under REPEAT_MODE, which getRepeatMode reads
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener receives both buttons, and the callers tell them apart by the which argument.
     * Back or a touch outside the dialog reaches the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service plays this playlist, so while another playlist plays this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    static private String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * The saved preference wins. Without one the mode falls back to the activity's playlist, then
     * the service's, then SEQUENTIAL. A saved name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Unlike the shuffle mode, repeat ignores the current playlist and service and falls straight
     * back to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * False while the service is unbound or no playlist exists yet.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service
     * holds an unrelated playlist, the method returns without changing the service at all. A
     * service with no playlist simply adopts newPlaylist and its player type is set.
     */
    private void synchronizePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The equality test is against the playlist field, not newPlaylist. When they are
                // equal, index copying is skipped and only the playback state is carried over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept while it still points at the service's
                    // current item. For example, if the index is 2 but item 2 is no longer the
                    // current item, the item is looked up in newPlaylist first with indexOf and
                    // then by URI. When both lookups give -1, isValidIndex fails and newPlaylist
                    // keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * permissionRequestCode picks the sound (1 ringtone, 2 notification, 3 alarm) and ringtoneType
     * carries the track position. Both are stored first so that the rationale dialog and
     * onRequestPermissionsResult can continue or reset the request.
     */
    private void handleRingtoneRequest(int permissionRequestCode, int ringtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the system asks for one: OK requests the permission
            // again, while Cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97569.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio97569.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio97569.this.permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio97569.this.permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // The answer arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else {
            // With storage access already granted the sound is set at once: 1, 2 and 3 become
            // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending request is then reset
            // to -1.
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Sets the index on the activity's playlist, hands that playlist to the service and sends the
     * play action with the index. The adapter lookup only confirms that the row exists. Without
     * the service nothing starts, although the index is still set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the title from
            // the service again.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                // When not yet bound, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the UI.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The builder's playlist, holding the path, modes and owner class, goes into the manager's
     * static slot before the EXPAND request is sent with the file, title, description and type
     * arrays. The result returns as PLAYLIST_EXPANDED, whose handler sets repeat from the saved
     * preference in place of the OFF set here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97569_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97569/radio_playlist_468639_504518_97569";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio97569_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97569_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97569_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97569_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97569_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97569_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. With both playlist and service ready it carries out a pending
     * auto-play. Playback starts only if the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97569));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            // An explicit track wins and clears both requests; otherwise autoPlayPending plays
            // track 0. With neither request pending the method returns before clearing anything.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences, which
     * saveListPosition uses, it is not tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the progress layout in place of the refresh icon. If the menu is not built yet, the
     * request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a menu built later shows the plain refresh icon.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. A position of -1 shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // A null title view means the title has not been written since onStop or playTrack
                // cleared the cache, so only then is it refreshed from the service; setTrackTitle
                // caches the view again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any queued update before posting a new one 1000 ms ahead keeps a
                    // single one-second chain on the time label, however often this runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static slot; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.action.SAVE", null, this, Radio97569_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97569_playlist.json");
        Radio97569_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service. When the reference is already cleared,
            // audioService stays null and the checks below skip the playlist work.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one adopts this one. A service already on
                // the same logical playlist keeps its own object, which the activity and adapter
                // then share, so both see the same current index. Any other playlist is left
                // alone.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // An auto-play request that arrived before binding is carried out here. An
                // explicit track wins over the default first track, and both flags are consumed.
                // As in refreshList, playback starts only while the service is stopped or paused
                // on another playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at audio_cache.dat and then given this activity's own
            // cache file name through mergeAndDeleteCache.
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio97569_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped because it belongs to the lost connection.
            cacheRequest = null;
        }
    };

    // Toggles the elapsed time display so it blinks
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, giving one visible and one
            // invisible phase every two ticks; without a label nothing flips.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. Each run reschedules itself only while the service
     * plays, so a pause or stop ends the chain. With a seek bar the chain is posted on it,
     * otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String selection = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the playlist position as its item id, and
     * onContextItemSelected reads both back: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. An invalid position gets no entries, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                String title = track.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position and the group id picks the action. An id of -1 or an
     * unknown group goes to the superclass. Every known group returns true, even when its guard
     * stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The track is stored and progress dialog 3 opened; onPrepareDialog then starts
                // the lookup for pendingTrack.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Each sound entry first needs write-settings access. Without it the user is sent
                // to the system screen, and onActivityResult continues through
                // handleRingtoneRequest, which then checks storage permission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        String message;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The shared text comes from describeTrack. When that is empty, it
                                // is listening_to with the station name that StationNames finds
                                // for accentColor.
                                message = describeTrack(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads the track and plays it once finished. The play intent carries the
                // position, player type, playlist id, manager prefix and optional title, plus a
                // PendingIntent that reloads the saved playlist, and is wrapped in an immutable
                // PendingIntent. Each PendingIntent takes a fresh IdGenerator request code, so it
                // does not match an earlier one.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97569_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio97569_PlaylistManager.createLoadIntent(this, "Radio97569_playlist.json");
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.downloadItem(track.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, with the same eligibility rules as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", track.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // A download is cancelled only while the cache service is bound.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    String event = getEventName();
                    String selection = getActivityTitleForAnalytics();
                    break;
                // Pause, and stop in group 17, act only when the position is the service's current
                // track in this playlist; otherwise nothing is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isTrackPlaying = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (isTrackPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isTrackPlaying = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (isTrackPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the track's saved progress to 0, and for the current track the service's
                // playback too. The list redraws only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            isChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            isChanged = true;
                        }
                        if (isChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // The cached copy is deleted directly when the cache service is bound, or
                    // through a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding it. It then
     * cancels the cache sync, unbinds the audio service even while a bind is still pending, and
     * unregisters all three receivers. The null checks make a second call harmless.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio97569_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared views are looked up again on next use, and the time label loses its queued
        // progress updates.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        hideRefreshAction();
    }

    /**
     * The share entry is pinned as an always-visible action with its icon, or removed. The refresh
     * entry is kept only when refreshNeeded is set, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ((shareItem != null)) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.share:
                // With a current track in the service, the text is listening_to with the
                // now-playing text, unless that is the no_track placeholder, plus a shareable URI.
                // Otherwise the playlist's current item goes through describeTrack. An empty
                // result falls back to the station name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                isHandled = true;
                break;
            case (R.id.refresh):
                // The position is saved first so that refreshList can restore it once the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                String event = getEventName();
                String selection = getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            // The shuffle entries change the mode but leave isHandled false, so the item also
            // reaches the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            default:
                break;
        }
        if (isHandled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position and the playlist's state even when the activity is not
     * stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps the dialog and lookup state, the refresh flags and the title text. The scroll offset
     * is read live from the dialog so the reopened dialog returns to the same place; when the
     * dialog is not showing, no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and player type 3 unless a bind is live or pending.
     * onServiceConnected then syncs the playlists and carries out any pending auto-play.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop cleared it, so repeated onStart calls never
        // register one twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            // An IntentFilter matches only if every category of the broadcast is in the filter, so
            // adding DEFAULT lets broadcasts that carry that category through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this does nothing; onServiceConnected repeats the call.
        updatePlaybackUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97569_activity_title);
        // The radio controls are inflated into the stub. setInflatedId(NO_ID) leaves the inflated
        // root with its own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }
        boolean isShowingTrack = false;
        // Restores the dialog and refresh state. A lookup that was in progress (pendingTrack)
        // counts as showing track info, which makes the load below ask for a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrack = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                isShowingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // A chosen track plays only on a fresh launch; on recreation the extra is ignored.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from a notification asks for the first track once
        // ready; refreshList or the service connection consumes the request.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }
        else {
            autoPlayPending = false;
        }
        // When the manager is idle, an expandable playlist is loaded from the saved JSON and any
        // other playlist is built right here from the resource arrays. When the manager is busy
        // its result arrives through the receiver, so only the flags are set and a running
        // expansion shows the spinner.
        if (!Radio97569_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97569_track_types, R.array.Radio97569_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. For example, a fresh launch without track info accepts
                // a saved file up to a day old, while a recreated activity that was showing track
                // info passes 0.
                long maxAge = showingTrackInfo || isShowingTrack ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97569/radio_playlist_468639_504518_97569";
                builder = builder.addTracks(this, R.array.Radio97569_track_files, R.array.Radio97569_track_titles, R.array.Radio97569_track_descriptions, R.array.Radio97569_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97569_track_types, R.array.Radio97569_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio97569_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The controls take the toolbar theme's colors until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarSwatchColor, int titleTextSwatchColor) {
        // A status-bar color of -1 leaves the controls' background unchanged. The title color is
        // passed on, where -1 again means the theme default.
        if (statusBarSwatchColor != -1) {
            toolbarColor = statusBarSwatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextSwatchColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97569_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * For expandable playlists the manager's last recorded status decides: EXPANDED runs the
     * expansion again, SAVED reloads with the 24-hour limit, and any other status does nothing.
     * The ad banner is refreshed only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97569_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the pending request and explains why access is needed. OK opens the system
     * write-settings screen for this package with request code 50, and the answer comes back in
     * onActivityResult; Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int ringtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio97569.this.permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio97569.this.permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Cancels a running lookup, drops the service reference and stops the blinker before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. canWriteSettings is checked directly
        // instead of resultCode: with access and a pending request it continues through
        // handleRingtoneRequest, and without access the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        handleRingtoneRequest(permissionRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match handleRingtoneRequest. On a grant the stored position is set as the
        // matching sound. A denial, or an empty result from a cancelled request, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the superclass.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Dialog 2 is filled each time it is shown: the title falls back to track_has_no_title, and
     * each section shows its heading, divider and text only when that text is non-empty. Dialog 3
     * starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // trackInfoView is inflated in onCreateDialog, which runs before the first prepare
                // of dialog 2.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleView.setText(title);
                    }
                    View heading1View = trackInfoView.findViewById(R.id.artist_heading);
                    View line1View = trackInfoView.findViewById(R.id.artist_line);
                    TextView text1View = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading1View != null) {
                            heading1View.setVisibility(View.VISIBLE);
                        }
                        if (line1View != null) {
                            line1View.setVisibility(View.VISIBLE);
                        }
                        if (text1View != null) {
                            text1View.setText(trackInfoArtist);
                            text1View.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading1View != null) {
                            heading1View.setVisibility(View.GONE);
                        }
                        if (line1View != null) {
                            line1View.setVisibility(View.GONE);
                        }
                        if (text1View != null) {
                            text1View.setVisibility(View.GONE);
                        }
                    }
                    View heading2View = trackInfoView.findViewById(R.id.album_heading);
                    View line2View = trackInfoView.findViewById(R.id.album_line);
                    TextView text2View = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading2View != null) {
                            heading2View.setVisibility(View.VISIBLE);
                        }
                        if (line2View != null) {
                            line2View.setVisibility(View.VISIBLE);
                        }
                        if (text2View != null) {
                            text2View.setText(trackInfoAlbum);
                            text2View.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading2View != null) {
                            heading2View.setVisibility(View.GONE);
                        }
                        if (line2View != null) {
                            line2View.setVisibility(View.GONE);
                        }
                        if (text2View != null) {
                            text2View.setVisibility(View.GONE);
                        }
                    }
                    View heading3View = trackInfoView.findViewById(R.id.year_heading);
                    View line3View = trackInfoView.findViewById(R.id.year_line);
                    TextView text3View = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading3View != null) {
                            heading3View.setVisibility(View.VISIBLE);
                        }
                        if (line3View != null) {
                            line3View.setVisibility(View.VISIBLE);
                        }
                        if (text3View != null) {
                            text3View.setText(trackInfoYear);
                            text3View.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading3View != null) {
                            heading3View.setVisibility(View.GONE);
                        }
                        if (line3View != null) {
                            line3View.setVisibility(View.GONE);
                        }
                        if (text3View != null) {
                            text3View.setVisibility(View.GONE);
                        }
                    }
                    View heading4View = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line4View = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text4View = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading4View != null) {
                            heading4View.setVisibility(View.VISIBLE);
                        }
                        if (line4View != null) {
                            line4View.setVisibility(View.VISIBLE);
                        }
                        if (text4View != null) {
                            text4View.setText(trackInfoShoutcast);
                            text4View.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading4View != null) {
                            heading4View.setVisibility(View.GONE);
                        }
                        if (line4View != null) {
                            line4View.setVisibility(View.GONE);
                        }
                        if (text4View != null) {
                            text4View.setVisibility(View.GONE);
                        }
                    }
                    View heading5View = trackInfoView.findViewById(R.id.description_heading);
                    View line5View = trackInfoView.findViewById(R.id.description_line);
                    TextView text5View = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading5View != null) {
                            heading5View.setVisibility(View.VISIBLE);
                        }
                        if (line5View != null) {
                            line5View.setVisibility(View.VISIBLE);
                        }
                        if (text5View != null) {
                            text5View.setText(trackInfoDescription);
                            text5View.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out, since
                            // ScrollView limits scrollTo to the content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading5View != null) {
                            heading5View.setVisibility(View.GONE);
                        }
                        if (line5View != null) {
                            line5View.setVisibility(View.GONE);
                        }
                        if (text5View != null) {
                            text5View.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream is queried only when its URL is not the last failed one; for a
                // known failure the info dialog opens at once with only the playlist title. Other
                // tracks have their tags read from an asset or a file.
                if (pendingTrack != null) {
                    boolean isLive = pendingTrack.type.isLiveStream();
                    if (isLive) {
                        if (isNewUrl(pendingTrack.uri)) {
                            final AudioItem _track = pendingTrack;
                            pendingTrack = _track;
                            StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                                public final void onResolved(TrackInfo2 trackInfo) {
                                    showTrackInfo(_track, trackInfo);
                                }

                                public final void onError(String url, int code) {
                                    // A stream that cannot be reached (-1) or answers no status
                                    // page (-3) is remembered and not queried again.
                                    if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
                                        lastFailedUrl = url;
                                    }
                                    // The lookup ends with the error toast.
                                    pendingTask = null;
                                    pendingTrack = null;
                                    new Radio97569ToastTask(Radio97569.this).run();
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            // The lookup runs on the stream's URI; onResolved goes through
                            // showTrackInfo, which clears the pending lookup.
                            streamTask.execute(new String[]{_track.uri});
                        }
                        else {
                            showTrackInfo(pendingTrack, TrackInfo2.empty());
                        }
                    }
                    else {
                        final AudioItem _track = pendingTrack;
                        pendingTrack = _track;
                        // The callback clears the pending lookup, then on the UI handler closes
                        // the progress dialog and opens dialog 2. A non-empty tag title replaces
                        // the playlist title, and a playlist description wins over the genre. A
                        // null result marks the URI as failed and shows only playlist data.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public final void onTrackInfo(final TrackInfo result) {
                                pendingTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            if (result != null) {
                                                String trackTitle = result.title;
                                                String artist = result.artist;
                                                String album = result.album;
                                                String year = result.year;
                                                // The genre is read from the tags; a comment has no
                                                // tag reader and stays empty.
                                                String comment = "";
                                                String genre = result.genre;
                                                if (trackTitle.length() > 0) {
                                                    trackInfoTitle = trackTitle;
                                                }
                                                else {
                                                    trackInfoTitle = _track.title;
                                                }
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = comment;
                                                if (_track.description != null && _track.description.length() > 0) {
                                                    trackInfoDescription = _track.description;
                                                }
                                                else if (genre.length() > 0) {
                                                    trackInfoDescription = genre;
                                                }
                                                else {
                                                    trackInfoDescription = "";
                                                }
                                            }
                                            else {
                                                lastFailedUrl = _track.uri;
                                                trackInfoTitle = _track.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = _track.description;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example, folder a and uri b.mp3 give a/b.mp3.
                        if (pendingTrack.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String path = pendingTrack.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            lastFailedUrl = _track.uri;
                                            trackInfoTitle = _track.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = _track.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset tracks have their tags read from the URI by a file lookup
                            // task.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{_track.uri});
                        }
                    }
                }
                else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps trackInfoView for onPrepareDialog and
     * onSaveInstanceState. OK or cancel clears showingTrackInfo, so recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate progress dialog. Cancelling it stops the running lookup and
                // removes the dialog, so the next request builds a fresh one; with no lookup
                // running, the cancel listener does nothing.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the content layout once the delayed ad load is
        // signalled.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index, or 0 without
     * a playlist. Pause and stop only send actions. Previous and next go to the service when it
     * plays this playlist, and otherwise just move the activity's playlist cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        String event = getEventName();
                        String selection = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent;
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent;
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = null;
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = null;
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the saved mode through getPlaylistMode, so it flips the
                    // stored setting rather than the playlist field.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // playlist's mode. Without a playlist the start is OFF, so every press selects
                    // ONE_TRACK.
                    Playlist.RepeatMode nextMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (nextMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
