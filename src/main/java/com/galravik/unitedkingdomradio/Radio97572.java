/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService rather than playing audio itself. For an expandable
 * playlist, onCreate asks Radio97572_PlaylistManager to load the saved copy; otherwise it builds
 * the list from resource arrays. The manager answers with local broadcasts, which
 * PlaylistManagerReceiver turns into the shared playlist field. onStart binds the service and
 * registers three receivers, onServiceConnected reconciles the activity's playlist with the
 * service's and starts any pending auto-play, and onStop saves, unbinds and unregisters.
 * AudioServiceReceiver copies the service's state, position and now-playing text into the
 * controls, but only while the service is on this activity's playlist, and the row context menu
 * and two numbered dialogs add track info, ringtone, share and cache actions.
 */
package com.galravik.unitedkingdomradio;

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

/**
 * Implements its own click, row-click and context-menu listeners, so the control buttons and the
 * PlaylistAdapter rows all call back into this activity.
 */
public class Radio97572 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // UI elements.
    private SeekBar seekBar;     // Seek bar.
    /**
     * Looked up lazily by setTimeText; it is also the view the blinker toggles, and
     * updateNowPlaying posts the once-a-second updater on it.
     */
    private TextView timeView;     // Time info.

    // Track title.
    private TextView trackTitleView;     // Track title view.
    /**
     * Play and pause are swapped by updatePlayPauseButtons rather than both shown; all three
     * buttons are wired to onClick in onCreate and looked up again when null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Periodic task to make the time display blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on each blink tick. blinkVisible holds the visibility to apply next and starts
            // false, so the first tick hides the time and the next shows it. Ticks do nothing
            // until timeView has been looked up.
            if (timeView != null)
            {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                timeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });


    // Receives local broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        // Handle broadcasts received.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the current playlist is not the playlist that is playing in AudioService, we don't want messages from AudioService.
            if (!isPlayingPlaylist())
            {
                // isPlayingPlaylist is also false while audioService or playlist is null, so every
                // broadcast is dropped until the service has connected and a playlist exists.
                return;
            }
            // The state extra is the name of an AudioService.PlaybackState constant; Enum.valueOf
            // turns it back into the constant and throws on a null or unknown name.
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the state.
                String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");

                // Get the player's mode.
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // Determine the type.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Each state sets the buttons, the blinker and the time display. All four paths
                // end by redrawing the list below, so the adapter can mark the row's new state.
                switch (playbackState)
                {
                    // A track is about to start, so its text is shown and the pause button
                    // appears. The position is reset to zero so the previous track's time does not
                    // linger while the new one prepares.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                // Stopping the blinker can leave timeView hidden in the middle of
                                // a blink, so it is forced visible right after; the Stopped and
                                // Playing branches repeat this pair for the same reason.
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before the
                        // progress is reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the title unless it is the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying refreshes the time and, while the service is playing,
                    // schedules nowPlayingUpdater to keep it moving once a second.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Only the Paused state starts the blinker. The time then flashes until a
                    // Preparing, Playing or Stopped broadcast stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // playlistView is set in onCreate, before onStart registers this receiver, so it
                // is dereferenced without a check.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra, 0 when absent, drives both the seek bar progress and the
                    // time text through TimeFormatter, so the two always show the same value.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // No seek bar, so only the time text gets updated.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the "no track" string. Otherwise, while the service
                // is stopped, the title is blanked unless the current title is already that
                // string, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // While stopped, clear the title unless it is the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else
                if (!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        // Handle broadcasts received.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
                if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns the manager's replies into changes of the shared playlist field. LOADED and EXPANDED
     * both adopt the manager's current playlist, NOT_LOADED rebuilds from the resource arrays, and
     * EXPANDED or an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlistMatch is taken before playlist is replaced. It is true when the service
                // has no playlist or holds the same one, and it decides below whether the service
                // is given the new list and the radio player type.
                boolean playlistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The new playlist always gets the repeat mode from getRepeatMode and the shuffle
                // mode from getPlaylistMode, replacing whatever the loaded data held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list is read from the manager's static current playlist. A null
                // result leaves the activity's playlist untouched, and nothing else in this branch
                // runs.
                Playlist pl = Radio97572_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    // Change to the newly-loaded playlist.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the new list already
                    // carries the service's current index and playback state when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);

                    // refreshList installs or updates the adapter, restores the saved scroll
                    // position and may start a pending auto-play now that a playlist exists.
                    refreshList();
                    // Saving right after a load writes the list back with the repeat and shuffle
                    // modes just applied from the preferences.
                    savePlaylist();
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;   // Mode is always radio for this activity.
                    }
                    updateNowPlaying();
                    // Start the blinker if the service is paused on this playlist.
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else
                if ("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not supply a saved playlist, so the list is rebuilt from the
                // resource arrays through expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
            }
            else
                if ("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as the LOADED branch, but with no savePlaylist call here:
                // expandPlaylist already asks the manager to save after expanding.
                boolean playlistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio97572_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    // Change to the newly-expanded playlist.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;   // Mode is always radio for this activity.
                    }
                }

                // Stop the refresh animation in any case.
                stopRefreshAnimation();
            }
            else
                if ("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
                if ("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // handling here, because an expansion is what started the spinner.
                String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, audioService and audioCacheService the background pass
         * reads. It must be set before execute, since doInBackground dereferences it without a
         * check.
         */
        Radio97572 activity;

        @Override
        protected final Object doInBackground(Object... args)
        {
            // dataUpdated records whether any cache entry changed, so onPostExecute redraws the
            // list only when needed.
            boolean dataUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // wifi comes from NetworkState.isCachingAllowed. When caching is not allowed, no
                // file counts as cached, so completed items lose the flag and downloaded ones are
                // reset to NONE.
                boolean wifi = NetworkState.isCachingAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against instead, so isSameTrack matches no row and no row is treated as
                    // playing.
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel(true) ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean currentlyPlaying = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isItemAvailable(key))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                // A completed item keeps the flag only while caching is allowed,
                                // its file name is non-empty and the file at getItemPath still
                                // exists.
                                if (ci.completed)
                                {
                                    // Unpin the item if its cached file is no longer usable.
                                    boolean cached = (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    if (!cached)
                                    {
                                        activity.audioCacheService.setItemCompleted(key, false);
                                        dataUpdated = true;
                                    }
                                }
                                else
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    if (cached)
                                    {
                                        activity.audioCacheService.setItemCompleted(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    dataUpdated = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // A queued item starts downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.audioCacheService.requestDownload(item.uri);
                                        }
                                    }
                                }
                                else
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Don't change the state if the item is currently playing.
                                    if (playlistIsCurrent && currentlyPlaying)
                                    {
                                    }
                                    else
                                    {
                                        // It was playing and isn't any more.
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        dataUpdated = true;
                                    }
                                }
                            }
                            // Mirror the player's state on the item it is playing.
                            if (playlistIsCurrent && currentlyPlaying)
                            {
                                // Example: a playing stream maps to STREAMING, a playing file to
                                // PLAYING, and a paused player to PAUSED. Any other player state
                                // gives null, and the entry is left as it is.
                                CacheItem.CacheState cacheState = (activity.audioService.isPlaying()) ? ((activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) : ((activity.audioService.isPaused()) ? CacheItem.CacheState.PAUSED : null);
                                if (cacheState != null)
                                {
                                    activity.audioCacheService.setItemState(key, cacheState);
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run. No queued download is
                    // started and no playing state is changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.isItemAvailable(key))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                if (ci.completed)
                                {
                                    // Unpin the item if its cached file is no longer usable.
                                    boolean cached = (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    if (!cached)
                                    {
                                        activity.audioCacheService.setItemCompleted(key, false);
                                        dataUpdated = true;
                                    }
                                }
                                else
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = (wifi && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(ci.fileName)).exists());
                                    if (cached)
                                    {
                                        activity.audioCacheService.setItemCompleted(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else
                if (activity.playlist != null)
            {
            }

            return Boolean.valueOf(dataUpdated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean built in doInBackground; a cancelled task skips the
            // redraw.
            Boolean b = (Boolean) result;
            if (!isCancelled())
            {
                if (b.booleanValue() && activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Set while a bindService call is outstanding, so onStart does not bind a second time; cleared
     * together with serviceBound in onStop.
     */
    private boolean serviceBinding						= false;
    /**
     * Set when the activity hands back a retained instance for a configuration change.
     */
    private boolean retaining;     // Whether the activity is being retained during a rotation.

    /**
     * True while dialog 2 is up. It is saved and restored across rotation, and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;                                 // Whether the dialog is being shown.
    /**
     * The playlist shown in the list. It can be replaced by the service's copy when the service
     * connects, or by the manager's copy on a load or expansion, so a reference held elsewhere can
     * go out of date.
     */
    private	Playlist playlist;
    // The service that is playing the audio.
    private AudioService audioService;
    private ServiceConnection audioConnection			= new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get a reference to the service object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // The flag is set before updateNowPlaying; playTrack checks it to decide between
            // refreshing the display and binding again.
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null)
            {
                // Start the blinker if the service is paused on this playlist.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                // If there's a playlist in the service, use it instead of the one we loaded.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0)
                {
                    // Note that we don't want to replace our playlist with an empty playlist
                    boolean playlistReplaced = playlist.isSamePlaylist(p);
                    // Only the same playlist is adopted from the service, so its current index and
                    // state carry over to the list. A different station's playlist leaves this
                    // activity's own list in place, and nothing is handed to the service.
                    if (playlistReplaced)
                    {
                        playlist = p;    // Replace the recycler view's playlist.

                        audioService.playerType = 3;	// Make sure the player is set correctly.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    // When the service has no playlist or an empty one, the activity's list is
                    // handed over, so play, next and prev act on it; auto-play in the service
                    // stays off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;	// Make sure the player is set correctly.
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over plain auto-play. Both are
                // cleared here so refreshList cannot start playback a second time. As in
                // refreshList, playback starts only when the service is stopped, or paused on a
                // different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives false, so reopening the
                // activity does not restart it. A service paused on another station's list, or a
                // stopped one, gives true.
                boolean startPlayback = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0)
                {
                    if (startPlayback)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                    if (autoPlayPending)
                {
                    if (startPlayback)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // Connection to the service that caches the audio items.
    private ServiceConnection cacheConnection			= new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get a reference to the service object.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;
            // The cache file named here is made active first, and then mergeAndDeleteCache is
            // called with this station's own cache file name.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97572_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheManager = null;
        }
    };
    private CacheHandle cacheManager;

    private CacheSyncTask cacheTask;

    /**
     * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is found. It is carried across rotation in the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and reset to null when the menu drops
     * it.
     */
    private MenuItem refreshItem;
    // The list for showing the playlist.
    protected RecyclerView playlistView;
    protected LinearLayoutManager listLayout;

    /**
     * True when the track arrays need expanding through the playlist manager. It gates the load in
     * onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. It is used up by whichever
     * of refreshList or onServiceConnected first finds both a playlist and the service, and it
     * starts track 0 there.
     */
    private boolean autoPlayPending;

    /**
     * Texts shown by dialog 2. They are kept in fields so onSaveInstanceState can carry them
     * across rotation and onPrepareDialog can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is saved on rotation, reapplied in
     * onPrepareDialog and reset to 0 for each newly looked-up track.
     */
    int trackInfoScrollY;

    private String statusText;	// Restored from savedInstanceState on rotation
    // Getting track info.
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the waiting dialog is cancelled or the
     * activity is destroyed, and cleared when a result or error arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * The last stream URL whose info lookup failed with a request or not-a-status-page error; that
     * URL is not queried again. It is saved in the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    // These booleans keep track of which options are shown in the context menu.
    private boolean ringtoneAllowed						= false;
    private boolean notificationAllowed					= false;
    private boolean alarmAllowed						= false;
    /**
     * Only share starts enabled; the ringtone, notification and alarm entries stay out of the
     * context menu unless their flags are set to true.
     */
    private boolean shareAllowed						= true;
    private LocalBroadcastManager localBroadcast;

    private boolean blinkVisible						= false;
    /**
     * Row index from the launching intent's AutoPlayTrack extra on a fresh start, and -1
     * otherwise. It takes precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack 							= -1;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 means unset. onCreate replaces it with StationNames.getDefaultId, and it is later passed
     * to StationNames.getName for the share fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * This starting value is only used when applyToolbarTheme finds neither a swatch color nor a
     * toolbar theme.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTint = -536870913;

    private boolean serviceBound						= false;
    private boolean showShare							= true;

    /**
     * Pending ringtone request: the request code (1 ringtone, 2 notification, 3 alarm) and, in
     * permissionType, the playlist row index. Both are -1 when nothing is pending, and they
     * outlive the round trip to the write-settings screen.
     */
    private int permissionRequestCode					= -1;
    private int permissionType							= -1;
    private PlayerType playbackMode 					= PlayerType.STREAM;

    private static boolean initialized					= true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * A Handler created with no arguments uses the looper of the thread that builds the activity,
     * so runnables posted here run on the UI thread.
     */
    private final Handler uiHandler						= new Handler();

    /**
     * One Toast is reused by showToast, so quick mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast									= null;

    // Used to detect rotations.
    private int lastRotation = -1;

    /**
     * Supplies the base class with the audio layout, which holds the music controls stub, the list
     * and the ad container.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index (a row with no adapter position) is ignored; any other row starts
        // playing through playTrack.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Group ids carry the action and item ids carry the row index, so onContextItemSelected
        // can recover both: 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            // Out-of-bounds
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Media info
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone/Alarm/Notification
        if (ringtoneAllowed)
        {
            // Ringtones are offered only when hasTelephony is true, which also holds when the
            // telephony service cannot be obtained.
            if (!hasTelephony())
            {
                // Skip ringtone
            }
            else
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Share
        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97572_activity_title);
        // The controls are inflated into the stub here, so the button lookups below must come
        // after this step.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Inflate the layout for the music controls.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated view keep the id from its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View stubOrInflatedView = viewStub.inflate();
            if (stubOrInflatedView == null)
            {
                viewStub.setVisibility(View.GONE);    // The inflate failed -- hide the music controls.
            }
        }

        // Each button is optional; a button not found in the layout is simply not wired.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // playlistView is dereferenced here without a check and again in playTrack and the
        // receivers, so the layout must contain the recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        playlistView.setLayoutManager(listLayout);

        if (accentColor == -1)
        {
            accentColor = StationNames.getDefaultId(this);
        }

        // trackInfoPending is true when the info dialog was showing or a lookup was running at
        // save time; either case turns off reuse of the saved playlist below.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState, LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied right away, so the controls show it before the service
            // connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Only a fresh start honours AutoPlayTrack; after rotation the value is -1, so the
            // track is not started a second time.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification, or any restored instance, leaves autoPlayPending false,
        // so nothing starts by itself.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // If the manager reports a load or expansion in progress, no new request is made here, and
        // the playlist is left for PlaylistManagerReceiver to set.
        if (!Radio97572_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97572_track_types, R.array.Radio97572_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Accept a saved playlist up to a day old, unless track info is being shown.
                long maxPlaylistAgeMilliseconds = (!showingTrackInfo && !trackInfoPending) ? 24*60*60*1000L : 0L;
                loadPlaylist(maxPlaylistAgeMilliseconds);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat off, and shown at once; onStop does not save it, because
                // playlistExpandable is false.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97572/radio_playlist_468639_504518_97572";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio97572_track_files, R.array.Radio97572_track_titles, R.array.Radio97572_track_descriptions, R.array.Radio97572_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable and refresh flags are recomputed; after rotation the
            // values restored above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97572_track_types, R.array.Radio97572_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the spinner again; if the menu is not built
            // yet, this only sets startProgressWhenReady.
            if (Radio97572_PlaylistManager.isExpanding(this))
            {
                // If we're expanding, then we'll have to start the animation.
                startRefreshAnimation();
            }
        }

        // Set this to MUSIC since this activity has playback functionality.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad into the layout.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, mainLayout);

        // Determine the current rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // -1 tells applyToolbarTheme to take the icon color from the toolbar theme rather than
        // from a swatch.
        applyToolbarTheme(-1);
    }

    // Change title.
    private void setTrackTitle(String s)
    {
        // Keep track of our own setting for when we rotate.
        statusText = s;
        // statusText is stored before the view lookup, so the text survives rotation even when the
        // view is not found.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    // Update the play & pause buttons.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the caller reports playing and the service is on this playlist. In
        // every other case play shows, so another station's playback leaves the play button
        // visible here.
        boolean modeIsForPlayingAudio = (isPlaying && isPlayingPlaylist());

        // Show the play button unless we're playing.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (modeIsForPlayingAudio)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button only while we're playing.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (modeIsForPlayingAudio)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Change the time text.
    private void setTimeText(String s)
    {
        // Lazy lookup, as with the other views; the text is dropped while the view cannot be
        // found.
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(s);
        }
    }

    // Update the display about what is playing.
    private void updateNowPlaying()
    {
        // Does nothing until the service is bound and on this playlist; onStart and
        // onServiceConnected both call it, so whichever runs later fills the display.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is only fetched when the title view is unset. onStop and playTrack
                // null trackTitleView, so the next call reloads the text into the freshly
                // looked-up view.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means the service has no position, and it is shown as 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeView != null)
                {
                    // Removing before posting keeps a single updater chain, however often this
                    // method runs.
                    timeView.removeCallbacks(nowPlayingUpdater);
                    timeView.postDelayed(nowPlayingUpdater, 1000);    // Keep updating.
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reschedules itself once a second while the service is playing, on the seek bar when there is
     * one and on timeView otherwise. The chain ends on the first tick that finds the service not
     * playing.
     */
    private Runnable nowPlayingUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(nowPlayingUpdater, 1000);    // Keep updating.
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(nowPlayingUpdater, 1000);    // Keep updating.
                    }
                }
            }
        }
    };

    // Start playing the specified track.
    private void playTrack(int index)
    {
        // The list's current index is set even when nothing can be started below, so a later Play
        // click, which reads getCurrentIndex, starts from this row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The track is read through the adapter. With no adapter, no item at that index, or no
        // service, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            // The service gets the playlist through setPlaylist and the row through the
            // TRACK_INDEX extra of the play intent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;	// Make sure the player is set correctly.
            audioService.setAutoPlay(false);

            // Create intent to start the audio service playing this track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;  // Force the title view to be looked up again.

            // audioService can still be set while serviceBound is false, for example after a
            // disconnect or onStop, so the service is bound again with the play intent.
            if (serviceBound)
            {
                // Just update the display.
                updateNowPlaying();
            }
            else
            {
                // The rest of the initialization happens in the service connection.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Handle clicks.
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        String eventName;
        String activityTitle;
        if (id == R.id.play)
        {
            // Play resumes from the playlist's current index, or from 0 without a playlist, and
            // hands this playlist and the radio player type to the service first.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;	// Make sure the player is set correctly.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                eventName = getEventName();
                activityTitle = getActivityTitleForAnalytics();

            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Ask the audio service to pause whatever is currently playing.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // Ask the audio service to stop whatever is currently playing.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While this playlist is playing, prev and next go to the service. Otherwise they only
            // move the list's current index and redraw it, so the next Play starts from the new
            // row.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // To "cycle" modes, we check which mode we're in and call the appropriate set function.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // To "cycle" modes, we check which mode we're in and call the appropriate set function.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set when the menu was built, and the group id is the
        // action; an id of -1 goes to the base class.
        int index = item.getItemId();
        if (index != -1) // Invalid index
        {
            int groupIndex = item.getGroupId();
            if (groupIndex == 6)
            {
                // Media information.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupIndex)
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // The ringtone-type actions need the write-settings permission first. Once
                        // it is held, the storage permission is checked, and only then does
                        // setRingtone run.
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(1, index);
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
                            requestStoragePermissionFor(2, index);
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
                            requestStoragePermissionFor(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        int msgResId = -1;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                // describeItem returns an empty string when the item has neither
                                // title nor uri; the share text then falls back to the station
                                // name.
                                String currentListeningText = describeItem(selectedItem);
                                if (currentListeningText.length() == 0)
                                {
                                    currentListeningText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }

                                // Display system chooser
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentListeningText);
                            }
                            else
                            {
                                msgResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            msgResId = R.string.error_no_playlist;
                            Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Cache the item and play it once it's cached.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so a
                            // later download does not replace an earlier one's intent.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = selectedItem.title;
                            // The intent to start the audio service to play the track once it's cached.
                            Intent audioServiceIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                            if (p != null)
                            {
                                audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", p.id);
                            }
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97572_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                            }
                            // Pass a pending intent that reloads the playlist.
                            Intent playlistManagerIntent = Radio97572_PlaylistManager.createLoadIntent(this, "Radio97572_playlist.json");
                            // FLAG_IMMUTABLE keeps the receiving side from altering the wrapped
                            // intent's extras.
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, PendingIntent.FLAG_IMMUTABLE));
                            // The PendingIntent that starts the audio track after it's downloaded.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly; otherwise the same request goes out as a DOWNLOAD
                                // intent to AudioCacheService.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(selectedItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Start the download.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // As with caching, an unbound cache service is reached through a
                            // DOWNLOAD intent, here with AUTOPLAY false.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.requestDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Pause the download.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                {
                    playTrack(index);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // Pause the current audio service item.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;	// Make sure the player is set correctly.
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop the current audio service item.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;	// Make sure the player is set correctly.
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Release the player if it has this item and cancel the item's download.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // The player is reset only when it holds this row. changed is true when
                        // the player was reset or the row's cache progress was cleared, and only
                        // then is the list redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;	// Make sure the player is set correctly.
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the item from the cache.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent when it is not bound.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; every handled group returns true, even
                    // when its guard skipped the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // Music controls.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout vg = (LinearLayout) findViewById(R.id.music_controls);
            if (vg != null)
            {
                // Apply the color swatch.
                vg.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97572_activity_title);
    }

    private void restoreListPosition()
    {
        // Reads the index written by saveListPosition from this activity's private preferences, or
        // 0 when none was saved.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);
            if (listLayout != null)
            {
                listLayout.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (listLayout != null)
        {
            // NO_POSITION, when no row is fully visible, is saved as 0.
            int listIndex = listLayout.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor e = sp.edit();
                if (e != null)
                {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playlist's playback state name and current index are stored
                        // alongside the scroll position.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before the refresh
                    // action starts expanding.
                    e.commit();
                }
            }
        }
    }

    // Is our copy of the playlist being played right now?
    private boolean isPlayingPlaylist()
    {
        if (audioService == null)
        {
            return false;
        }
        if (playlist == null)
        {
            return false;
        }

        // A null playlist in the service is passed on to isSamePlaylist, which decides the match.
        Playlist p = audioService.getPlaylist();
        return playlist.isSamePlaylist(p);
    }

    // Hand the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service already holds a playlist that equals the activity's field, the
                // index is left as it is. Otherwise the new list must be the same playlist, or
                // nothing is handed over.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service list's index is trusted only if its item matches the player's
                    // current item. Otherwise the player's item is looked up in the new list,
                    // first by indexOf and then by uri; with no current item the index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // This point is also reached when the service had no playlist, which skips the index
            // and state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The task fields are cleared at once, while the dialog swap is posted to uiHandler, so
        // the dialog calls run on the UI thread whichever thread calls this.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3); // Get rid of the WAITING dialog.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Fill in the texts shown by the track info dialog.
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that shared instance counts as
        // having no info.
        if (info != null && info != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: with a song title, the dialog title is the item title, two line separators,
            // then the song title. The status block has five lines: online or offline, current and
            // unique listeners, peak, max and bitrate.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so values from an earlier file lookup do not show
        // for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Load the playlist in the background.
     * @param maxAgeMilliseconds	 the max age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // maxAgeMilliseconds is passed as a long extra; onCreate passes 0 while track info is
        // involved, and one day otherwise.
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.action.LOAD", null, this, Radio97572_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97572_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Set the new playing mode and update the player if it's using the current playlist.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode goes to both the activity's list and the service's list, which may be another
        // playlist. It is saved as PLAYLIST_MODE, so getPlaylistMode returns it next time.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            // Show a toast with the message.
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat mode goes through the service's setter, unlike shuffle, which writes the service
        // playlist's field; it is saved as REPEAT_MODE for getRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so no toast appears; the repeat button passes a message.
        if (message != null && message.length() > 0)
        {
            // Show a toast with the message.
            showToast(message);
        }
    }

    // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void requestStoragePermissionFor(int storagePermissionRequestCode, int index)
    {
        // The code and index are stored first, because the rationale dialog and the permission
        // result arrive later in other callbacks.
        permissionRequestCode = storagePermissionRequestCode;
        permissionType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowRationale)
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used as the request code, so
                                        // onRequestPermissionsResult can map it back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio97572.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionType = -1;
                                        break;
                                }
                            }
                        },
                        // Cancel dialog
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionType = -1;
                            }
                        });
            }
            else
            {
                // Directly ask for the permission.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequestCode);
            }
        }
        else
        {
            // The permission is already held, so the tone is set at once; for example, code 2 maps
            // to TYPE_NOTIFICATION. The pending state is then cleared.
            switch (storagePermissionRequestCode)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionType = index;
        // Only the positive button opens the settings screen, with request code 50.
        // showPermissionDialog uses the same listener for both buttons, so the negative one lands
        // in the clearing branch.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This permission is granted from the system settings screen.
                            Intent dialogIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen show the entry for this
                            // application's package.
                            dialogIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                            startActivityForResult(dialogIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionType = -1;
                            break;
                    }
                }
            },
            // Cancel dialog
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    permissionType = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returned from the write settings screen.
        if (requestCode == 50)
        {
            // The result code is not read; the permission is checked again instead, and on success
            // the storage step continues with the saved code and index.
            if (canWriteSettings())
            {
                // Don't do anything if no item is selected.
                if (permissionRequestCode != -1 && permissionType != -1)
                {
                    requestStoragePermissionFor(permissionRequestCode, permissionType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; backing out
        // of the dialog fires the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener).setOnCancelListener(cancelListener).create().show();
    }

    // Dialog 2 shows the track info, dialog 3 is the "getting track info" progress dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its text is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading, artistLine;
                    TextView description;
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    description = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoArtist);
                            description.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                    View albumHeading, albumLine;
                    TextView albumText;
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading, yearLine;
                    TextView yearText;
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading, shoutcastLine;
                    TextView shoutcastText;
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View description_heading, description_line;
                    TextView description_text;
                    description_heading = trackInfoView.findViewById(R.id.description_heading);
                    description_line = trackInfoView.findViewById(R.id.description_line);
                    description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
                        if (description_line != null) description_line.setVisibility(View.VISIBLE);
                        if (description_text != null)
                        {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);
                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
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
                        if (description_heading != null) description_heading.setVisibility(View.GONE);
                        if (description_line != null) description_line.setVisibility(View.GONE);
                        if (description_text != null) description_text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the lookup each time it is prepared: live streams query the
                // stream's status page, asset files read their tags through a file descriptor, and
                // other files are read by uri.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        // A stream whose URL equals lastBadHtml is not queried; the dialog shows
                        // only its title and description.
                        boolean needToUpdateBadHtml = isNewBadHtml(item.uri);
                        if (needToUpdateBadHtml)
                        {
                            pendingItem = item;
                            StreamInfoTask.ResolveListener onGotStreamInfoListener = new StreamInfoTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(TrackInfo2 trackInfo)
                                {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // A stream that cannot be reached (-1) or answers no status
                                    // page (-3) is remembered and not queried again.
                                    if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
                                    {
                                        lastBadHtml = url;
                                    }
                                    // The lookup ends with the error toast.
                                    pendingTask = null;
                                    pendingItem = null;
                                    new TrackInfoErrorRunnable(Radio97572.this).run();
                                }
                            };
                            StreamInfoTask ti = new StreamInfoTask(onGotStreamInfoListener);
                            pendingTask = ti;
                            ti.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback onGotTrackInfoListener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // As the station's tag piece does: the item's title and description
                                // with the tags read, blank when they could not be read.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // The asset path is the playlist folder, a slash and the uri, or the uri
                        // alone when there is no folder; for example, folder "music" and uri
                        // "a.mp3" open "music/a.mp3". An IOException from openFd ends the lookup
                        // and only removes the waiting dialog.
                        if (item.isAsset())
                        {
                            // Asset file -- need to use an AssetFileDescriptor.
                            AssetInfoTask ti = new AssetInfoTask(onGotTrackInfoListener);
                            pendingTask = ti;
                            try
                            {
                                String key = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + key : key;
                                ti.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e1)
                            {
                                e1.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3); // Get rid of the WAITING dialog.
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask ti = new FileInfoTask(onGotTrackInfoListener);
                            pendingTask = ti;
                            ti.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // If we lose the item somehow, get rid of the WAITING dialog.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3); // Get rid of the WAITING dialog.
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    // Dispatch dialog creation based on the given id.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 keeps the inflated view in trackInfoView for onPrepareDialog; OK and cancel
            // both clear showingTrackInfo, so it is not reopened after rotation.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog d = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int id )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = d;
            }
            break;
            case 3:
            {
                // An indeterminate progress dialog shown while the lookup runs; cancelling it
                // cancels the task with interruption and drops the pending item.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {    // Make sure we stop the task
                        // With no task pending, the cancel only closes the dialog, and the dialog
                        // is kept for reuse.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3); // Get rid of WAITING dialog
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Cancel the task so we don't end up leaking the Activity.
    @Override
    public void onDestroy()
    {

        // The lookup is cancelled and audioService dropped before super.onDestroy, so later
        // callbacks find no pending task or service.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On the way back from being stopped, an expandable playlist is read again. EXPANDED
        // status starts a fresh expansion and SAVED a load of the saved file up to a day old;
        // other statuses leave the list alone.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio97572_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
                if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24*60*60*1000L);//1 day.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs; onCreate reads it back and treats its
        // presence as pending track info.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so rotation returns to the same place in
        // the text.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player so we can get information about the current play state.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect the player.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // updateNowPlaying does nothing until the service connects, which is why
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {

        super.onStop();

        // Save the playlist unless PlaylistManager is saving or expanding it.
        if (playlistExpandable && !Radio97572_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption ends the cache pass, whose loop checks isCancelled on every
        // item.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound even when only a bind was pending, since bindService had been
        // called. Both flags are cleared, so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect the player.
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the views so they get looked up again.
        trackTitleView = null;

        seekBar = null;

        // onStart's updateNowPlaying starts the updater again.
        if (timeView != null)
        {
            timeView.removeCallbacks(nowPlayingUpdater);
        }

        // stopRefreshAnimation also clears startProgressWhenReady, so a spinner request does not
        // carry over to the next menu.
        stopRefreshAnimation();
    }

    // Save the current playlist with PlaylistManager.
    private void savePlaylist()
    {
        // The playlist reaches the manager through its static current playlist, set before the
        // SAVE intent starts; the intent carries only the file name.
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.action.SAVE", null, this, Radio97572_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97572_playlist.json");
        Radio97572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName()
    {
        // Example: lowercasing "Radio" and appending the suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.refresh:
            {
                saveListPosition();    // So we can restore the current position when it's done expanding.

                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            }
            // The repeat items report handled only when there is a playlist; without one they fall
            // through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;
            case R.id.share:
            {
                String msg = "";
                // Share text prefers the service's now-playing text, then appends its current
                // item's shareable uri after a space. Without a current track it describes the
                // list's current item, and an empty result falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (msg.length() > 0) msg = msg + " ";
                        msg += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                // Display system chooser
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                itemSelected = true;
                break;
            }
            // The shuffle items return false, so the base class also receives them after the mode
            // has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                itemSelected = true;
                break;
            default:
                itemSelected = false;
                break;
        }
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // Add the menu items to the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShare set, the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed.
        boolean actionShowShare = (showShare);
        if (actionShowShare)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove the share menu item.
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists. Finding the item here lets a spinner that
        // was requested earlier start now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // We don't need a refresh button if this type of playlist doesn't need saving.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 match those stored by requestStoragePermissionFor, and permissionType holds
        // the row index. The pending state is cleared afterwards in every case, granted or not.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionType = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Start the refresh animation, or remember to start it once the menu item exists.
    private void startRefreshAnimation()
    {
        // The spinner is the refresh item's action view; with no item yet, the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // Otherwise start it when the menu is shown.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    // Whether the key differs from the last one that returned bad html.
    private boolean isNewBadHtml(String currentKey)
    {
        // Example: with lastBadHtml null, any non-null key counts as new; a null key never does,
        // so a stream without a uri is not queried.
        return currentKey != null && !currentKey.equals(lastBadHtml);
    }

    private void showToast(String msg)
    {
        // Empty or null messages are skipped; otherwise the shared toast's text is replaced and
        // shown.
        if (msg != null && msg.length() > 0)
        {
            // Reuse a single Toast for the activity.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Create an item's description for sharing.
    private String describeItem(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            // Example: title "T", artist "A", no album and year "Y" give "T (A, Y)"; a title alone
            // gives "T". Without a title the uri is used as it is, and the shareable uri is
            // appended only when there is a title.
            String localeTitle = item.title;
            if (localeTitle == null || localeTitle.length() <= 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    title = item.uri;
                }
            }
            else
            {
                // Show the artist, album and track number after the title, in parentheses.
                String artist = item.artist;
                String album = item.album;
                String trackNo = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasTrackNo = (trackNo != null && trackNo.length() > 0);
                if (hasArtist || hasAlbum || hasTrackNo)
                {
                    String text = localeTitle + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasTrackNo)
                        {
                            text += ", " + trackNo;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasTrackNo)
                        {
                            text += ", " + trackNo;
                        }
                    }
                    else if (hasTrackNo)
                    {
                        text += trackNo;
                    }
                    localeTitle = text + ")";
                }
                title = localeTitle;
                // Append the URI for items that share it.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
        }
        // An empty title (a null item, or neither title nor uri) gives "", so the caller falls back
        // to the station name.
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    private boolean canWriteSettings()
    {
        // Before Android M, API level 23, there is no write-settings grant, so it counts as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Get the name that represents the given ringtone type.
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three RingtoneManager types throws; setRingtone is only
                // called with those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private void setRingtone(int pos, int ringtoneType)
    {
        // Without mounted external storage the tone cannot be set, and the toast names the tone
        // type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist != null)
        {
            // The index is checked with isValidIndex, so an index that no longer fits the list
            // gives the error toast.
            AudioItem selectedItem = (playlist.isValidIndex(pos)) ? playlist.getItem(pos) : null;
            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    // Devices without a phone can't use a ringtone.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // SetRingtoneService receives the item, the playlist folder and the tone type
                    // as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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

    // Retrieve preferences for the playlist behavior.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get the shuffle mode to use.
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Precedence: the saved PLAYLIST_MODE, then the list's mode, then the service's, then
        // SEQUENTIAL. A saved name that matches no constant makes valueOf throw.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null)
        {
            // Do nothing
        }
        else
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
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Get the repeat mode to use.
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        // Only the saved REPEAT_MODE counts; without one the result is OFF, whatever the list or
        // service holds.
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    // Expand the playlist from the resource arrays with PlaylistManager.
    private void expandPlaylist()
    {
        // A playlist with the same path, modes and owner as onCreate's, built without an addTracks
        // call, is set as the manager's current playlist before the EXPAND intent. The intent
        // names the four resource arrays and asks the manager to save to the JSON file afterwards.
        Intent pmService = new Intent("com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97572_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97572/radio_playlist_468639_504518_97572";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio97572_PlaylistManager.setCurrentPlaylist(builder.build());
        int filesResId = R.array.Radio97572_track_files;
        int titlesResId = R.array.Radio97572_track_titles;
        int descriptionsResId = R.array.Radio97572_track_descriptions;
        int typesResId = R.array.Radio97572_track_types;
        pmService.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", filesResId);
        pmService.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        pmService.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        pmService.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        pmService.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97572_playlist.json");
        pmService.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmService);
        startRefreshAnimation();
    }

    // Show the playlist in the list view and start any pending auto-play.
    private void refreshList()
    {
        if (playlistView == null)
        {
            return;
        }
        // The adapter is created once, with this activity as all three of its listeners; later
        // calls only give it the new playlist.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97572));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // Same start rule as in onServiceConnected: an explicit AutoPlayTrack first, otherwise
            // track 0 when autoPlayPending is set. Both are used up only when a playlist and the
            // service both exist, so whichever of this method and the connection runs second does
            // the start.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending the method returns early, and autoPlayPending stays false.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Color the music controls; -1 takes the color from the toolbar theme.
    private void applyToolbarTheme(int actionBarTextColor)
    {
        // onCreate passes -1, which means the toolbar theme's text color is used; a swatch
        // callback passes its title color instead.
        if (actionBarTextColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            toolbarIconColor = actionBarTextColor;
        }
        // toolbarTint starts as the icon color and becomes the theme's accent color when a toolbar
        // theme exists.
        toolbarTint = toolbarIconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
        }
        // Play, pause and stop are tinted with SRC_IN, which replaces the icon's colors while
        // keeping its shape; the title and time views take the same color as text.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(toolbarIconColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(toolbarIconColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
