/*
 * Drives a radio screen that lists tracks, plays, pauses, stops, skips and shares them, and keeps
 * its controls in step with a bound AudioService. The playlist is either built in onCreate from
 * resource arrays or obtained from Radio97542_PlaylistManager, which loads, expands and saves it
 * and answers through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver
 * turns playback broadcasts into title, time, seek bar and button updates, but only while the
 * service holds this screen's playlist. The service and the receivers are bound and registered in
 * onStart and released in onStop. Row context menus set ringtones through a permission chain,
 * share a track, fetch track info into dialogs 3 and 2, or drive the audio cache.
 */
package com.galravik.unitedkingdomradio;

import android.Manifest;
import android.app.Activity;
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

import com.galravik.unitedkingdomradio.Playlist.PlaylistExpander;
import com.galravik.unitedkingdomradio.Playlist.RepeatMode;
import com.galravik.unitedkingdomradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio97542 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of the screen; its only use here is isParentReachable, which asks
     * it whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private CacheHandle cacheClient;
    private TextView trackTitleView, timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved in
     * onSaveInstanceState while that dialog is showing, read back in onCreate, applied by
     * onPrepareDialog, and reset to 0 whenever showTrackInfo opens fresh info.
     */
    int trackInfoScrollY;
    /**
     * Starts at -1 and is filled by onCreate from StationNames.getDefaultId; the share code passes
     * it to StationNames.getName to build the fallback "listening to" text when no track text is
     * available.
     */
    int accentColor = -1;
    /**
     * Request code (1, 2 or 3, the context-menu groups for ringtone, notification sound and alarm
     * sound) and the playlist position waiting for a permission answer. -1 in both means nothing
     * is pending, and every path that finishes or abandons a request puts them back to -1.
     */
    private int pendingPermissionRequestCode = -1, pendingPermissionValue = -1;
    /**
     * True while dialog 2 (track info) is open; the dialog's OK button and cancel both clear it.
     * It is saved so onCreate can tell that the dialog has to be rebuilt after recreation, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady when the swatch
     * gives something other than -1.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarTheme
     * replaces it from the toolbar theme or from the swatch text color.
     */
    private int themeColor = -536870913;
    /**
     * Accent derived from themeColor by applyToolbarTheme through ThemeUtils.getAccentColor; it
     * falls back to themeColor itself when no toolbar theme is set.
     */
    private int activeThemeColor = -536870913;
    private MenuItem refreshMenuItem;

    /**
     * Text shown in the sections of the track-info dialog. setTrackInfo fills them,
     * onPrepareDialog shows or hides each section depending on whether its string is empty, and
     * all of them survive recreation through the saved state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose track info is being fetched. A non-null value means dialog 3 is working; it is
     * stored as a Parcelable so onCreate can treat a fetch in progress like an open dialog.
     */
    AudioItem pendingContextItem;
    /**
     * Running metadata fetch started from onPrepareDialog; it is cancelled when dialog 3 is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingMetadataTask;
    /**
     * A live-stream uri equal to this value is not fetched again: isNewTrackInfo returns false for
     * it, and onPrepareDialog then shows empty info straight away.
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the Stopped handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;

    /**
     * playlistExpandable marks a playlist that Radio97542_PlaylistManager must load or expand;
     * autoPlayOnStart asks for track 0 to start once; refreshInProgress remembers a spinner
     * requested before the refresh menu item existed; needRefreshAction keeps the refresh item in
     * the options menu.
     */
    private boolean playlistExpandable, autoPlayOnStart, pausedByActivity, refreshInProgress, needRefreshAction;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound is set once onServiceConnected runs; serviceBindingStarted is set when
     * bindService is called, so onStart does not bind twice while a connection is pending. The
     * Allowed flags decide which context-menu entries are offered and which selections are acted
     * on.
     */
    private boolean serviceBound = false, serviceBindingStarted = false, cacheBound, ringtoneAllowed = false,
        notificationAllowed = false, alarmAllowed = false, shareAllowed = true;

    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with its icon; when clear,
     * the share item is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether the next blink tick shows the elapsed time; progressBlinker flips it on every tick.
     */
    private boolean progressVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate from the default display; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh create; -1 means none.
     * refreshPlaylistView or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Makes the elapsed time blink while paused. Each tick applies the current progressVisible
     * value and then flips it, so the text alternates between invisible and visible on every tick.
     * It is started on Paused, and every place that stops it also forces the view VISIBLE so the
     * time never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // The loop reposts itself only while the service reports isPlaying, so it ends on its
            // own after a pause or stop. syncPlaybackUi removes it and posts it again, so two
            // loops never run at the same time.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Setting -1 as progress is clamped by ProgressBar to its minimum, so the
                        // bar sits at the start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives broadcasts from AudioService about state, position, now-playing text and errors,
     * and mirrors them in the controls. It is registered in onStart and unregistered in onStop, so
     * it only updates views while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback belonging to another screen never changes these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blinking and resets the bar and time to zero before the
                    // new track starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing resyncs title, time and buttons; syncPlaybackUi also restarts
                        // the once-a-second progress loop.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            // The seek bar is looked up again because onStop drops the cached
                            // reference.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track message is kept; any other title, such as the last track
                        // name, is blanked once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every row is redrawn after a state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter outerAdapter = recyclerView.getAdapter();
                if (outerAdapter != null)
                {
                    outerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing seek position extra counts as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track, so a stale track
                // name does not come back after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; an error without a message leaves
                // the title alone.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles answers from Radio97542_PlaylistManager: a loaded or expanded playlist replaces the
     * current one and is pushed to the service, a failed load triggers an expansion, and an
     * expansion error clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old one. It is true when the service has no playlist
                // or already holds this screen's playlist, and only then is the service switched
                // to the new one.
                final boolean shouldChangeAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getStoredRepeatMode();
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio97542_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The new playlist takes the stored repeat mode and the current shuffle mode,
                    // whatever was stored with it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index is carried over before the list is rebuilt, so
                    // the playing row shows correctly in the new adapter data.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    // The adopted playlist is written back with the repeat and shuffle modes it
                    // was just given.
                    savePlaylist();

                    if (shouldChangeAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the UI resync, a paused service on this playlist gets its time
                    // blinking, as in onServiceConnected.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist available, the tracks are expanded from resources
                // instead.
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean shouldChangeAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getStoredRepeatMode();
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio97542_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    // This follows the same rule as the loaded case; no save is sent here because
                    // the expand request already asks the manager to save after expanding.
                    if (shouldChangeAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to offer.
                hideRefreshAction();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs action here, ending the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    @Override
    public void onClick(View v)
    {
        // Routes every button on the controls. Play, pause and stop are sent to the service as
        // intents; previous and next go to the service only while it holds this playlist; shuffle
        // and repeat change modes locally and in the service.
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this playlist before the play intent is sent. The index is the
                // playlist's current one, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                String eventPrefix = getEventPrefix();
                String title = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, skipping goes through it. Otherwise only the
            // local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter outerAdapter = recyclerView.getAdapter();
                if (outerAdapter != null)
                {
                    outerAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter outerAdapter = recyclerView.getAdapter();
                if (outerAdapter != null)
                {
                    outerAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with its toast.
            ShuffleMode shuffleMode = getPlaybackMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the current mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(final int paramIndex)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (paramIndex < 0)
        {
            return;
        }
        playTrack(paramIndex);
        String eventPrefix = getEventPrefix();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public String getParentClassNamesArray()[]
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        // Each entry uses its group id for the action and its item id for the row position, which
        // is how onContextItemSelected knows both. For example, a long press on row 7 adds a share
        // item with group 4 and id 7.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only when the row has an item; without one the header falls
            // back to a generic title.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone also needs telephony, so devices without a phone radio never see
            // that entry.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share line from the item's title, then any of album, artist and year in brackets,
     * then the URI when the item says it is shareable. For example, "Song", album "Live" and year
     * "1999" give "Song (Live, 1999)". An item without a title shares only its URI, one with
     * neither gives an empty string.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;

                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // The uri follows the bracketed details after a space, for example "Song (Live,
                // 1999)", a space, then the uri.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format string. An empty result stays empty so
        // callers can fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters here: the controls are inflated and found, the saved state is
        // restored, a playlist source is chosen, and only then is the theme applied to the
        // inflated views.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97542_activity_title);

        // The controls are inflated from radio_controls into the stub; if inflation returns
        // nothing, the stub is hidden instead.
        final ViewStub vStub = (ViewStub)findViewById(R.id.music_controls);
        if (vStub != null)
        {
            vStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, the value of View.NO_ID, leaves the inflated root with the id
            // set in its own layout.
            vStub.setInflatedId(-1);
            if (vStub.inflate() == null)
            {
                vStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not cached yet, and this activity handles its
        // click in onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not resize the list itself,
        // which saves a layout pass on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean needTrackInfo = false;
        // All of this comes from onSaveInstanceState. needTrackInfo is true when the info dialog
        // was open or a fetch was in progress.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingContextItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = showingTrackInfo || pendingContextItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown at once, before the service connects and resyncs it.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The auto-play extra is honored only on a fresh create, so a rotation does not
            // restart the requested track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 happens only on a first launch that does not come from a
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is still loading or expanding, no new request is made here; the result
        // arrives later as a PlaylistManagerReceiver broadcast.
        final boolean isExpandingPlaylist = Radio97542_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpandingPlaylist)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97542_track_types, R.array.Radio97542_track_files);
            if (playlistExpandable)
            {
                // The load gets a max age of 0 when track info has to come back after recreation,
                // otherwise 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillis;
                needRefreshAction = true;
                if (showingTrackInfo || needTrackInfo)
                {
                    maxAgeMillis = 0L;
                }
                else
                {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A playlist that needs no expansion is built here from the resource arrays.
                // Repeat always starts OFF here, while shuffle comes from getPlaybackMode.
                PlaylistExpander expander = new PlaylistExpander(this);
                String mfid = "Radio97542/radio_playlist_468639_504518_97542";
                expander.path = mfid;
                expander = expander.addTracks(this,
                        R.array.Radio97542_track_files,
                        R.array.Radio97542_track_titles,
                        R.array.Radio97542_track_descriptions,
                        R.array.Radio97542_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                ShuffleMode playMode = getPlaybackMode();
                expander.shuffleMode = playMode;
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // refreshPlaylistView may start auto-play at once if the service is already bound;
                // otherwise onServiceConnected does it.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh create during a busy manager, the expandable and refresh-action flags are
            // computed here, since no saved state supplies them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97542_track_types, R.array.Radio97542_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97542_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Builds the two managed dialogs: 2 shows track info and 3 is an indeterminate progress
        // dialog shown while info is fetched. onPrepareDialog fills or starts each one.
        Dialog dialog = null;
        Context context = this;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(context);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(context.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and clears the pending
                        // item. removeDialog discards the dialog so the next request builds it
                        // again.
                        if (Radio97542.this.pendingMetadataTask != null)
                        {
                            Radio97542.this.pendingMetadataTask.cancel(true);
                            Radio97542.this.pendingMetadataTask = null;
                            Radio97542.this.pendingContextItem = null;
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes map to ringtone types 1 → 1 (ringtone), 2 → 2 (notification sound) and 3 →
        // 4 (alarm sound). A denial does nothing, and the pending values are cleared after every
        // answer, including codes passed on to super.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionValue, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionValue, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionValue, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionValue = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateItemContextMenu; -1 means the item is
        // not one of these row entries.
        final int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 4:
            {
                // Share sends the tapped track's text as plain text; a track that yields no text
                // shares the station name instead.
                final Intent intent;
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem tappedSong = playlist.getItem(index);
                        if (tappedSong != null)
                        {
                            String shareText = buildShareText(tappedSong);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Downloads the track and plays it when the download ends. The play intent carries the
            // index, playlist id, manager prefix and title, plus a PendingIntent that reloads the
            // saved playlist.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code from IdGenerator keeps this PendingIntent separate
                        // from earlier ones, which Android would otherwise reuse for an equal
                        // intent.
                        final int notificationId = IdGenerator.next();

                        Playlist p = playlist;
                        String title = audioItem.title;
                        final Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (p != null)
                        {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97542_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio97542_PlaylistManager.createLoadIntent(this, "Radio97542_playlist.json");

                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (autoplayIntent != null)
                        {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent carrying the same uri and autoplay intent starts the
                            // service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                final Intent startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(startIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                // Queues a download without autoplay, either through the bound cache service or
                // with a DOWNLOAD intent whose AUTOPLAY extra is false.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        final Intent startIntent;
                        final boolean hasService = audioCacheService != null;
                        if (hasService)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling a download needs the bound cache service; with none, nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Both groups play the tapped row.
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16:
            {
                // Pauses only if the row is the current track of the playlist the service holds;
                // auto-play is switched off first.
                if (audioService != null && playlist != null)
                {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean postClick = isPlayingThisPlaylist && playlist.isCurrentIndex(index);
                    if (postClick)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:
            {
                // Stops under the same rule as pause: the row must be the current track of the
                // playlist the service holds.
                if (audioService != null && playlist != null)
                {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean postClick = isPlayingThisPlaylist && playlist.isCurrentIndex(index);
                    if (postClick)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:
            {
                // Resets a track's progress. For the current track of the service's playlist the
                // playback is reset and the cached progress set to 0; for any other row only the
                // cached progress is zeroed, and only with the cache service bound. The list is
                // redrawn when anything changed.
                if (audioService != null && playlist != null)
                {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean postClick = isPlayingThisPlaylist && playlist.isCurrentIndex(index);
                    if (postClick)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            String uri2 = playlist.getUri(index);
                            audioCacheService.setItemProgress(uri2, 0);
                        }
                        postClick = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String uri2 = playlist.getUri(index);
                        audioCacheService.setItemProgress(uri2, 0);
                        postClick = true;
                    }
                    if (postClick)
                    {
                        RecyclerView.Adapter outerAdapter = recyclerView.getAdapter();
                        if (outerAdapter != null)
                        {
                            outerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                // Deletes the cached copy, through the bound service or a DELETE intent when it is
                // not bound.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        final Intent startIntent;
                        if (audioCacheService == null)
                        {
                            startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 1:
                // Ringtone, notification and alarm entries share one chain: system write-settings
                // access comes first, then storage permission, and only then setRingtone.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 6:
            {
                // Remembers the item and shows dialog 3; its onPrepareDialog starts the fetch for
                // pendingContextItem.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingContextItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        boolean eventHandled = false;
        switch (id)
        {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    eventHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The menu's shuffle entries set the mode without a toast.
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before the tracks are expanded again, so
                // restoreListPosition can return to it once the new list arrives.
                saveListPosition();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String eventName = getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text plus a shareable uri,
                // then from the local current item through buildShareText, and finally from the
                // station name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                eventHandled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as an intent to the service; with no bound service nothing is
                    // sent, but the item still counts as handled.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;

            default:
                eventHandled = false;
                break;
        }
        return eventHandled || super.onOptionsItemSelected(item);
    }

    private void applyToolbarTheme(int toolbarColor)
    {
        // Picks the tint for the controls. -1 means the color comes from the toolbar theme's text
        // color; if there is no toolbar theme, themeColor keeps its previous value.
        int themeResId;

        if (toolbarColor == -1)
        {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));

                themeColor = toolbarColor;
            }
        }
        else
        {
            themeColor = toolbarColor;
        }
        // The accent starts as themeColor and is replaced by ThemeUtils.getAccentColor when a
        // toolbar theme exists.
        activeThemeColor = themeColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            activeThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        boolean result = true;
        // When share is enabled it is always shown in the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed. A spinner requested
        // before the menu existed is shown now through showRefreshAction.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(mi, menu, false);
        return result;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor)
    {
        // A swatch color of -1 leaves the controls background as it is; the text color is applied
        // in either case.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent screen is reachable under the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs every time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields;
        // dialog 3 starts the metadata fetch for pendingContextItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Filling happens only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View titleView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text; all three are shown
                    // when the field has text and removed with GONE otherwise. Album, year,
                    // trackInfoShoutcast and description repeat this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted to run after the dialog lays out; ScrollView
                            // clamps scrollTo to its content, which is still empty before layout.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (titleView != null)
                        {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingContextItem;

                if (item != null)
                {
                    // Live streams are queried with StreamInfoTask, and other items read tags from
                    // an asset or file.
                    final boolean hintPlayback = item.type.isLiveStream();

                    if (hintPlayback)
                    {
                        // A uri that matches lastBadHtml is not fetched again; its dialog opens
                        // with empty info.
                        if (isNewTrackInfo(item.uri))
                        {
                            pendingContextItem = item;

                            final Radio97542StreamInfoListener listener = new Radio97542StreamInfoListener(this, item);
                            TrackInfoTask task = new StreamInfoTask(listener);
                            pendingMetadataTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingContextItem = item;

                        final Radio97542TrackInfoCallback listener = new Radio97542TrackInfoCallback(this, item);
                        // Asset paths are resolved under the playlist's folder, for example folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingMetadataTask = task;
                            try
                            {
                                String uri = item.uri;
                                String mfid = playlist != null ? playlist.folder : null;
                                if (mfid != null && !"".equals(mfid))
                                {
                                    uri = mfid + "/" + uri;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(uri);
                                task.execute(assetFD);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch is dropped and a task
                                // posted to the handler shows the dialog from the item alone.
                                e.printStackTrace();
                                pendingMetadataTask = null;
                                pendingContextItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio97542ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingMetadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Radio97542ToastTask(this));
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // The pending state is cleared at once; the dialog switch runs on the handler's thread.
        pendingMetadataTask = null;
        pendingContextItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed before dialog 2 opens, and the scroll is
                    // reset so new info starts at the top.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean isNew = isNewTrackInfo(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a return to the screen, an expanded playlist is expanded again, and a saved one is
        // reloaded if it is no older than one day (86,400,000 ms).
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio97542_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a player-type change made elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindingStarted prevents a second bind while the first connection is still
        // pending. Both flags are reset in onStop after unbinding. BIND_AUTO_CREATE also creates
        // the service if needed.
        if (!serviceBound && !serviceBindingStarted)
        {
            serviceBindingStarted = true;
            // The bind intent carries the START action and player type 3.
            final Intent bindIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop has not already done so, so a second onStart
        // cannot register it twice.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The service may still be connecting, so this only updates what is available;
        // onServiceConnected runs the full sync.
        syncPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not saving or expanding it.
        if (playlistExpandable && !Radio97542_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindingStarted)
        {
            // unbindService runs even while the binding is still pending, matching the bindService
            // call.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The next start brings both back: the progress updates while playing, the blinker once
        // the service reconnects paused.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so they are looked up again. A null trackTitleView also makes
        // the next syncPlaybackUi pull the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private boolean isNewTrackInfo(String uri)
    {
        // True for a non-null uri that is not the one stored in lastBadHtml; null is never new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 trackResult)
    {
        // empty() is compared by reference, so only the shared empty instance counts as having no
        // result.
        if (trackResult != null && trackResult != TrackInfo2.empty())
        {
            final String separator = System.getProperty("line.separator");

            // With a song title, the title becomes the item title, a blank line and the song, for
            // example "Station", blank line, "Song". Without one it is only the item title.
            trackInfoTitle = trackResult.getSongTitle().length() > 0 ? item.title + separator + separator + trackResult.getSongTitle() : item.title;
            // Builds the status block one line at a time: online or offline from status, current
            // and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, trackResult.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, trackResult.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so their sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set during a configuration change; onPause clears it.
        pausedByActivity = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is in progress; onCreate reads its presence as a
        // reason to bring track info back.
        if (pendingContextItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingContextItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View sv;
        // The scroll offset is refreshed from the live view only while the dialog shows; otherwise
        // it is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled so it cannot deliver results to a destroyed activity.
        if (pendingMetadataTask != null)
        {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingContextItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and current track are saved every time the screen leaves the
        // foreground.
        saveListPosition();
        pausedByActivity = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private String getSetTypeName(int ringtoneType)
    {
        // Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm
        // sound. Any other value throws IllegalArgumentException, so callers pass the mapped type,
        // never the raw request code 3.
        int resId = 0;
        switch (ringtoneType)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void expandPlaylist()
    {

        // Asks Radio97542_PlaylistManager to expand the tracks. Its answer arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        final Intent playlistIntent = new Intent("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97542_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        String mfid = "Radio97542/radio_playlist_468639_504518_97542";
        expander.path = mfid;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        ShuffleMode playMode = getPlaybackMode();
        expander.shuffleMode = playMode;
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is seeded before the intent starts. Unlike the build in
        // onCreate, no tracks are added here; the track resource ids travel in the intent instead.
        Radio97542_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97542_track_files);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97542_track_titles);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97542_track_descriptions);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97542_track_types);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97542_playlist.json");
        // The manager is asked to save after expanding, so the expanded branch of
        // PlaylistManagerReceiver does not save again.
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        // A spinner is shown on the refresh item, or requested for when the menu is created.
        showRefreshAction();
    }

    private void requestRingtonePermission(int requestCode, int position)
    {
        // The request is remembered first, because the answer arrives later in
        // onRequestPermissionsResult or in the dialog's button listener.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionValue = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale is due, a confirm dialog explains the request first;
            // its OK button asks for storage permission with the pending request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);
                final android.content.DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97542.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionValue = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With storage permission already granted, the ringtone is set at once with the same 1
            // → 1, 2 → 2, 3 → 4 type mapping, and the pending values are cleared.
            switch (requestCode)
            {
                case 1:
                    setRingtone(pendingPermissionValue, 1);
                    break;
                case 2:
                    setRingtone(pendingPermissionValue, 2);
                    break;
                case 3:
                    setRingtone(pendingPermissionValue, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionValue = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // The request is remembered so onActivityResult can continue it after the system settings
        // screen closes.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionValue = position;

        final String message = getString(R.string.write_settings_permission_request);
        final android.content.DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package; result code
                        // 50 brings control back to onActivityResult.
                        final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequestCode = -1;
                pendingPermissionValue = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by which; a cancel clears the
        // pending request through cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        // From API 23 onward, writing system settings needs the user's grant, which
        // Settings.System.canWrite reports; older versions always allow it.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
        // PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and expands from
        // resources on PLAYLIST_NOT_LOADED.
        final Intent loadIntent = new Intent("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.action.LOAD", null, this,
                Radio97542_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97542_playlist.json");
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.galravik.unitedkingdomradio.Radio97542.PlaylistManager.action.SAVE", null, this,
                Radio97542_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97542_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts, so the service finds it there.
        Radio97542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter on first use and afterwards swaps only its playlist, then restores
        // the saved scroll position.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97542));
        }
        else
        {

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play runs only once the playlist and the service both exist. A requested track
            // takes priority over autoPlayOnStart, and both flags are cleared after one attempt.
            if (autoPlayTrackIndex >= 0)
            {
                boolean alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist, so a paused track on this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
                return;
            }
            else if (autoPlayOnStart)
            {
                boolean alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThisPlaylist))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
        return;
    }

    private void syncPlaylistToService(Playlist playlist)
    {
        // Both the service and a playlist are needed; without either, nothing changes.
        if (audioService == null || playlist == null)
        {
            return;
        }
        Playlist serviceplaylist = audioService.getPlaylist();
        if (serviceplaylist != null)
        {
            Playlist.checkState();
            // Carrying an index over is only needed when the service holds a different instance
            // than the activity's playlist field.
            boolean changePlaylist = !serviceplaylist.equals(this.playlist);
            if (changePlaylist)
            {
                // A service busy with a different playlist is left alone, and the method returns
                // before setPlaylist.
                if (!serviceplaylist.isSamePlaylist(playlist))
                {
                    return;
                }
                int trackIndex = serviceplaylist.getCurrentIndex();
                // The service's index is trusted only if it still points at the service's current
                // item. Otherwise the playing item is searched in the new playlist, first as an
                // item and then by uri.
                if (trackIndex == -1 || !AudioItem.areSame(serviceplaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    trackIndex = -1;
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null)
                    {
                        trackIndex = playlist.indexOf(playingTrack);
                        if (trackIndex == -1)
                        {
                            String uri = playingTrack.uri;
                            trackIndex = playlist.indexOfUri(uri);
                        }
                    }
                }

                // For example, a service index of 5 becomes the new playlist's current index only
                // if 5 is valid there; -1 from a failed search changes nothing.
                if (playlist.isValidIndex(trackIndex))
                {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // The playlist takes over the service's playback state.
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 returns from the write-settings screen. If the grant is now present, the storage
        // step runs with the remembered request; if it is still missing, the request is dropped.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionRequestCode != -1 && pendingPermissionValue != -1)
                    {
                        requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionValue);
                    }
                }
                else
                {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionValue = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // True when the cached file exists on external storage
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio97542 radio;

        @Override
        protected Boolean doInBackground(final Void... data)
        {
            boolean result = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Completed records whose file is missing, or present while caching is not
                // allowed, are marked incomplete.
                final boolean extStorage = NetworkState.isCachingAllowed();
                final boolean CellularPermissionsAllowed = NetworkState.isDownloadAllowed();
                final boolean syncPlayback = radio.audioService != null;
                if (syncPlayback)
                {
                    final boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands for the current
                    // track, so no track here counts as current.
                    AudioItem currentTrack = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            // Only tracks that already have a cache record are reconciled here.
                            if (radio.audioCacheService.isItemAvailable(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (!(extStorage && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setItemCompleted(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record marked DOWNLOADED but not completed becomes
                                    // completed if its file exists, and is reset to NONE
                                    // otherwise.
                                    if (extStorage && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resumed only when NetworkState allows
                                // downloading, and never for live streams or non-downloadable
                                // items.
                                boolean startItem = CellularPermissionsAllowed;
                                if (startItem && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A track marked PLAYING or STREAMING is set to STOPPED unless
                                    // it is the current track of this playlist.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack)
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track of this playlist takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change otherwise.
                            if (isPlayingThisPlaylist)
                            {
                                if (isCurrentTrack)
                                {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                    if (radio.audioService.isPlaying())
                                    {
                                        if (radio.audioService.isStreaming())
                                        {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                            radio.audioCacheService.setItemState(uri, cacheState);
                                            result = true;
                                        }
                                        else
                                        {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                            radio.audioCacheService.setItemState(uri, cacheState);
                                            result = true;
                                        }
                                    }
                                    else if (radio.audioService.isPaused())
                                    {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                        radio.audioCacheService.setItemState(uri, cacheState);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; queued downloads and
                    // playback states are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isInCache = radio.audioCacheService.isItemAvailable(uri);
                            if (isInCache)
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (!(extStorage && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setItemCompleted(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (extStorage && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean changed)
        {
            // The list is redrawn only when the task finished uncancelled and something changed.
            if (!isCancelled() && changed)
            {
                if (radio.recyclerView != null)
                {
                    RecyclerView.Adapter outerAdapter = radio.recyclerView.getAdapter();
                    if (outerAdapter != null)
                    {
                        outerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private void saveListPosition()
    {
        // The first fully visible row is saved, or 0 when none is fully visible, along with the
        // playlist's playback state and current index, in this activity's own preferences.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
            if (p != null)
            {
                SharedPreferences.Editor e = p.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        // Scrolls back to the saved row; with nothing saved it scrolls to row 0.
        int index = 0;
        SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
        if (p != null)
        {
            index = p.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Preferences stored under the AudioActivity name; they hold PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Activity.MODE_PRIVATE);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily because onStop drops cached views and the controls are
        // inflated from a stub.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded before the view lookup, so it is saved even when no title view
        // exists yet.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void syncPlaybackUi()
    {
        // Nothing changes unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is pulled from the service only when the cached title view is null: on
                // first use, after onStop, or after playTrack. Later syncs keep the broadcast
                // titles.
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int currentPosition = audioService.getPosition();
                String time = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(time);
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing the updater before posting it keeps only one progress loop
                        // running.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // False when either side is missing; otherwise the playlists are compared with
        // isSamePlaylist.
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String toastString)
    {
        // The mode goes to the local playlist and the service's playlist, and is stored under
        // PLAYLIST_MODE, where getPlaybackMode finds it first.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastString)
    {
        // The service gets the mode through setRepeatMode, and the local playlist gets it
        // directly. It is stored under REPEAT_MODE for getStoredRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    private void showRefreshAction()
    {
        // Shows a progress view in place of the refresh icon.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
        }
        // Without the menu item yet, the request is remembered in refreshInProgress, and
        // onCreateOptionsMenu shows the spinner once the item exists.
        refreshInProgress = refreshMenuItem == null;
    }

    private void hideRefreshAction()
    {
        // Restores the plain icon and clears any remembered spinner request.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    private void setRingtone(final int position, final int type)
    {
        // Checks run in order: external storage must be mounted, a playlist must exist, the
        // position must be valid, and the item must not be a live stream. A ringtone (type 1) also
        // needs telephony. Each failure shows its own toast.
        if (Radio97542.isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem item_ = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item_ != null)
                {
                    final boolean allowPlayback = item_.type.isLiveStream();
                    if (allowPlayback)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && type == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item_);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private RepeatMode getStoredRepeatMode()
    {
        SharedPreferences p = getAudioPreferences();
        // The stored name must match a RepeatMode constant; with none stored the mode is OFF.
        String modeName = p != null ? p.getString("REPEAT_MODE", null) : null;
        return modeName != null ? RepeatMode.valueOf(modeName) : RepeatMode.OFF;
    }

    private ShuffleMode getPlaybackMode()
    {
        SharedPreferences p = getAudioPreferences();
        String modeName = p != null ? p.getString("PLAYLIST_MODE", null) : null;
        // A stored mode wins. Otherwise the mode comes from the playlist, then from the service,
        // and SEQUENTIAL is the last resort.
        ShuffleMode shuffleMode = modeName != null ? ShuffleMode.valueOf(modeName) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type except
        // NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String toastString)
    {
        if (toastString != null && toastString.length() > 0)
        {
            // One Toast is reused, so quick taps replace its text rather than queueing more
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service comes from the binder's serviceRef; the null checks below cover a
            // reference that returns null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // After the binding, the UI resyncs and a paused service on this playlist starts the
            // time blinking.
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When both hold the same playlist, the activity adopts the service's
                    // instance, so both share one cursor and playback state, and the adapter
                    // switches to it.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // As in refreshPlaylistView, playback is started only if the service is idle, or
                // paused on some other playlist.
                boolean alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThisPlaylist);
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayPlay)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // On connection, the cache service switches to the shared audio_cache.dat and merges
            // in the records from this screen's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97542_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheClient = null;
        }
    };

    private void playTrack(int playlistPosition)
    {
        // The local cursor moves even when the service is not bound, so the row shows as selected.
        if (playlist != null)
        {
            playlist.setCurrentIndex(playlistPosition);
        }

        PlaylistAdapter outerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is fetched through the adapter; with no adapter or no item, playback is not
        // started.
        AudioItem item = outerAdapter != null ? (AudioItem)outerAdapter.getItem(playlistPosition) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlistPosition);
                startService(intent);
                // Dropping the title view makes the next syncPlaybackUi take the new track's title
                // from the service.
                trackTitleView = null;
                // If the connection was lost, the play intent is also used to bind again;
                // otherwise the UI is synced at once.
                if (!serviceBound)
                {
                    serviceBindingStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlaybackUi();
                }
            }
        }
    }


    private static String getEventPrefix()
    {
        // Returns "radio_event".
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
