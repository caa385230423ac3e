/*
 * Shows one radio playlist in a list with play, pause and stop controls, and keeps those controls
 * in step with a bound playback service through local broadcasts. On create, the playlist is
 * either built straight from resource arrays or requested from the playlist manager service. The
 * manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts then install it,
 * and a failed load becomes an expansion from the same arrays. When the playback service connects,
 * the activity either adopts the service's copy of the same playlist or hands its own over, and
 * may start a track once. State, position and now-playing broadcasts then drive the buttons,
 * elapsed time and title, while a row's context menu opens track-info lookups, sets sounds after
 * permission checks, shares, or drives the cache service. Binding and receivers are set up in
 * onStart and undone in onStop, so receivers and cached views may be null outside that window.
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

import com.galravik.unitedkingdomradio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate,
 * and for prev, next and the two mode indicators handled in onClick. It is also passed to the
 * PlaylistAdapter constructor in refreshList, so row clicks and row context menus come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio97559 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
        }
    }



    /**
     * Listens for the playback service's broadcasts registered in onStart. Every broadcast is
     * dropped unless the service currently holds this activity's playlist, so playback of another
     * playlist never changes these controls or this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The STATE extra must name an AudioService.PlaybackState constant. Enum.valueOf
            // throws IllegalArgumentException for any other name and NullPointerException when the
            // extra is missing.
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = paramIntent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                paramIntent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing counts as playing for the buttons, so pause shows at once. The
                    // blinker flashes the elapsed time while buffering, and the seek bar and time
                    // restart at zero for the new track.
                    case Preparing:
                        if (audioService != null)
                            Radio97559.this.setTrackTitle(Radio97559.this.audioService.getNowPlayingText());
                        Radio97559.this.updatePlayPauseButtons(true);
                        if ((Radio97559.this.blinker != null) && (Radio97559.this.timeCurrentView != null)) {
                            Radio97559.this.blinker.start();
                            Radio97559.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio97559.this.seekBar != null) {
                            Radio97559.this.seekBar.setProgress(0);
                        }
                        Radio97559.this.setTimeText("0:00");
                        break;
                    // The seek bar is looked up again here because onStop drops the reference. A
                    // stopped service resets progress to 0:00 and shows play. The title is cleared
                    // to an empty string unless it currently reads the no_track text, which is
                    // left in place.
                    case Stopped:
                        if (Radio97559.this.seekBar == null) {
                            Radio97559.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio97559.this.seekBar != null) {
                            Radio97559.this.seekBar.setProgress(0);
                        }
                        Radio97559.this.setTimeText("0:00");
                        Radio97559.this.updatePlayPauseButtons(false);
                        if ((Radio97559.this.blinker != null) && (Radio97559.this.timeCurrentView != null)) {
                            Radio97559.this.blinker.start();
                            Radio97559.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((Radio97559.this.statusText != null) && (!Radio97559.this.statusText.equals(getString(R.string.no_track))))
                            Radio97559.this.setTrackTitle("");
                        break;
                    // syncPlaybackUi restarts the one-second position polling and refreshes the
                    // time; it rewrites the title only when the title view reference has been
                    // dropped.
                    case Playing:
                        Radio97559.this.syncPlaybackUi();
                        Radio97559.this.updatePlayPauseButtons(true);
                        if ((Radio97559.this.blinker != null) && (Radio97559.this.timeCurrentView != null)) {
                            Radio97559.this.blinker.start();
                            Radio97559.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused is the only state in this switch that stops the blinker.
                    case Paused:
                        Radio97559.this.updatePlayPauseButtons(false);
                        if (Radio97559.this.blinker != null) {
                            Radio97559.this.blinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list so each row's indicator follows the
                // service. recyclerView is set in onCreate, which runs before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = Radio97559.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio97559.this.seekBar != null) {
                    int position = paramIntent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    Radio97559.this.seekBar.setProgress(position);
                    Radio97559.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = paramIntent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    Radio97559.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = paramIntent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Radio97559.this.statusText != null) &&
                        (!Radio97559.this.statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }

                Radio97559.this.setTrackTitle(title);
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String error = paramIntent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio97559.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each row of this playlist
     * with the files on disk and with what the playback service is doing. doInBackground returns
     * true when it changed at least one record, and onPostExecute then redraws the list on the UI
     * thread. The activity field has to be assigned before execute, since every method reads
     * through it; onStop cancels a running task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio97559 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is reconciled until both the playlist and the cache service are present; the
            // result is then false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network flags are read once per pass, so a change in NetworkState during
                // the loop takes effect only on the next run.
                boolean keepCached = NetworkState.isCachingAllowed();
                boolean queueDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty().
                    // The isCurrent results computed from it are only used together with
                    // playingThisPlaylist, so no row of this playlist is treated as current in
                    // that case.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // The loop checks isCancelled on every row, so a cancel from onStop ends the
                    // pass early; changes already written stay.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A record marked completed keeps that mark only while caching is
                                // allowed and its file still exists at the service's item path.
                                // For example, a completed item whose file was deleted is set back
                                // to not completed and counts as a change.
                                if (cacheItem.completed) {
                                    if (!(keepCached && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(url, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCached && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The decisions below use the state held by the cacheItem fetched
                                // at the top of this iteration.
                                CacheState itemState = cacheItem.state;

                                // A QUEUED row is handed to requestDownload only when downloads
                                // are allowed, the item is downloadable and it is not a live
                                // stream. Requesting a download does not set changed.
                                if ((queueDownloads) && (itemState == CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((itemState == CacheState.PLAYING) || (itemState == CacheState.STREAMING)) {
                                    if ((!playingThisPlaylist) || (!isCurrent)) {
                                        activity.audioCacheService.setItemState(url, CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is rewritten from the live service.
                            // Playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, and paused gives PAUSED. Any other service state reaches
                            // continue, which skips the write for this row and leaves changed as
                            // it was.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService cache;
                                CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.audioCacheService;
                                        state = CacheState.STREAMING;
                                    } else {
                                        cache = activity.audioCacheService;
                                        state = CacheState.PLAYING;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        cache = activity.audioCacheService;
                                        state = CacheState.PAUSED;
                                    } else
                                        continue;
                                }

                                cache.setItemState(url, state);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the completed and downloaded
                    // reconciliation runs, and playback marks are left alone.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.completed) {
                                    if (!(keepCached && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCached && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread. A cancelled task or a pass with no changes skips the redraw,
            // and a missing list or adapter is tolerated.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the playlist the manager
     * holds in its static slot, and NOT_LOADED falls back to expanding from resources. ERROR
     * clears the refresh spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is true when the service is bound and holds either
                // no playlist or the same playlist.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // A loaded playlist starts with the repeat mode from resolveRepeatMode and the
                // shuffle mode from resolvePlaylistMode.
                repeatMode = resolveRepeatMode();

                shuffleMode = resolvePlaylistMode();

                // The manager keeps the loaded playlist in a static slot; a null here means
                // nothing is installed and the broadcast has no effect.
                Playlist loadedPlaylist = Radio97559_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The order matters. The field is replaced and given the stored modes, then
                    // populatePlaylist hands it to the service while keeping the service's current
                    // track. refreshList then rebuilds the rows and may trigger auto-play, and
                    // savePlaylist writes the result back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    populatePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // When the service was already on this playlist, or on none, it receives the
                    // new instance so both sides share one object.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused service on this playlist keeps the blinker stopped, matching what
                    // the Paused broadcast does.
                    if ((audioService != null) &&
                            (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved copy could not be used, so the playlist is rebuilt from the resource
                // arrays; the manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the playlist the same way as a loaded one, with two differences. The
                // expansion request already asked the manager to save, so no savePlaylist call
                // follows, and the controls are not resynced here.
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = resolveRepeatMode();

                shuffleMode = resolvePlaylistMode();

                Playlist expandedPlaylist = Radio97559_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    populatePlaylist(playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist is cleared even when the manager had no
                // playlist to give.
                hideRefreshAction();
            } else if ("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only ERROR_EXPANDING clears the spinner.
                String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    private static boolean enabled = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string to decide when to blank the title.
     */
    private String statusText;
    /**
     * Set when the binding connects and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds. Every use checks it for null because binding completes
     * asynchronously.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop, so null means not registered.
     */
    private Radio97559.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection. While it is null, the download, queue and delete actions
     * fall back to start-service intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio97559.CacheSyncTask refreshTask;
    View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved with the instance state and reapplied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the content of dialog 2. onPrepareDialog hides each section whose string
     * is null or empty, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up for dialog 3, saved as GettingTrackInfo. A restored
     * non-null value makes onCreate load the playlist with a max age of 0 instead of one day.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by each completion path.
     */
    TrackInfoTask infoTask;
    /**
     * Written by the stream lookup's error callback and read on the UI thread, hence volatile. A
     * URL stored here is not looked up again.
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist comes through the manager service rather than straight from resources;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from a notification. The first time both the
     * playlist and the service are available, track 0 is played if the service is free, and the
     * flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Assigned in onCreate from R.id.recycler. playTrack, onClick and the state receiver read it
     * without a null check, so the layout must contain that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh item stays in the menu; null before the menu exists or after the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction is called before the menu exists, so onCreateOptionsMenu can
     * replay it; saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is up; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. On connect it may be replaced by the service's instance of the same
     * playlist, so later index changes are seen by both.
     */
    private Playlist playlist;
    private CacheHandle cacheServiceRef;
    /**
     * Views cached and looked up lazily. onStop nulls seekBar and trackTitleView, so later callers
     * find them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills in the StationNames default id, which names the station in share
     * texts.
     */
    int themeId = -1;
    /**
     * Ringtone request kept across the permission dialog or the write-settings screen. Values 1, 2
     * and 3 select ringtone, notification and alarm, and -1 in either field means no request is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors, which onCreate and onToolbarSwatchReady call.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set before bindService is called and serviceBound when the service
     * connects. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their actions; with the values here, only
     * sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share item stays in the options menu as an action.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 otherwise; it takes precedence
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. onServiceConnected unwraps the service from the binder,
     * refreshes the controls, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder. serviceRef.get() can give null, and the steps
            // below check for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it only updates the controls when the
            // service already holds this playlist.
            syncPlaybackUi();

            if ((audioService != null) &&
                    (isPlayingCurrentPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // If the service holds a non-empty copy of the same playlist, the activity adopts that
            // instance so both share one current index and one set of modes. If the service holds
            // none or an empty one, it receives the activity's playlist. A different non-empty
            // playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentServicePlaylist = audioService.getPlaylist();

                if ((currentServicePlaylist != null) && (currentServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over autoPlayPending, which plays track 0. Both
                // are cleared so neither fires twice. As in refreshList, playback starts only when
                // the service is stopped, or is paused on a different playlist.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = (audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!sameAsService));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it makes audio_cache.dat the active cache and
     * then passes the activity-specific Radio97559_cache.dat to mergeAndDeleteCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Radio97559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioCacheService field itself keeps its value after a disconnect.
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    // Toggles the elapsed-time view on and off while playback is paused or preparing.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it. For example, with blinkVisible false
        // the first tick hides the time and the second shows it again. Nothing happens while the
        // time view has not been looked up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and shows the position on the seek bar
     * and in the elapsed-time text. It reposts itself only while isPlaying is true, so pausing or
     * stopping ends the loop until syncPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int getCurrentTrack;
                if (seekBar != null) {
                    getCurrentTrack = audioService.getPosition();
                    // A position of -1 means the service reports none; the bar still receives it,
                    // and the text shows 0:00.
                    if (getCurrentTrack != -1) {
                        seekBar.setProgress(getCurrentTrack);
                        setTimeText(TimeFormatter.format(getCurrentTrack));
                    } else {
                        seekBar.setProgress(getCurrentTrack);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated, and the repost goes through the
                // time view.
                getCurrentTrack = audioService.getPosition();
                if (getCurrentTrack != -1) {
                    setTimeText(TimeFormatter.format(getCurrentTrack));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The ringtone type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. The pending pair is stored first
     * because both dialog listeners and the permission callback read it. With storage permission
     * already granted the sound is set at once; otherwise a rationale dialog asks first, or the
     * system request is made directly.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Positive asks the system for the permission with the stored
                                // code, and negative or any other button drops the request.
                                // Dismissing with back reaches the cancel listener below, which
                                // also drops it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio97559.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };

                showPermissionDialog(message, dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Codes outside 1 to 3 set nothing, but the pending pair is cleared in every case.
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy. maxAge is passed through as
     * the MAX_AGE_MILLISECS extra, and callers use one day (86,400,000) or 0. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent msg = new Intent("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.action.LOAD", null, this, Radio97559_PlaylistManager.class);
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97559_playlist.json");
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Fills and shows the track-info dialog for a live stream, and is called from the stream
     * lookup's callback. The lookup state is cleared at once, and the dialog work is posted to
     * uiHandler. A null or empty result shows only the item title and no status section; otherwise
     * the song title is added below it and the status section lists online state, listeners, peak,
     * maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first. removeDialog also discards it, so
                    // onCreateDialog builds a new one next time.
                    Radio97559.this.removeDialog(3);
                    String trackInfo;
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        Radio97559.this.trackInfoTitle = item.title;
                        trackInfo = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // For example, item title "Radio X" and song title "Tune" give "Radio X",
                        // two line separators, then "Tune"; an empty song title leaves just "Radio
                        // X".
                        Radio97559.this.trackInfoTitle = (info.getSongTitle().length() > 0 ? new StringBuilder().append(item.title).append(lineSeparator).append(lineSeparator).append(info.getSongTitle()).toString() : item.title);
                        // A nonzero status selects the online text and zero the offline text.
                        trackInfo = new StringBuilder().append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
                    }
                    Radio97559.this.trackInfoShoutcast = trackInfo;
                    Radio97559.this.trackInfoArtist = "";
                    Radio97559.this.trackInfoAlbum = "";
                    Radio97559.this.trackInfoYear = "";
                    Radio97559.this.trackInfoDescription = item.description;
                    Radio97559.this.trackInfoScrollY = 0;
                    Radio97559.this.showingTrackInfo = true;
                    Radio97559.this.showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It stores the mode's name under PLAYLIST_MODE so resolvePlaylistMode
     * returns it later, and commit writes synchronously. A null or empty message shows no toast,
     * which is how the options menu calls it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode through the service, then to the activity's playlist, and stores its
     * name under REPEAT_MODE for resolveRepeatMode. The toast follows the same rule as in
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Applies a freshly loaded playlist to the service, keeping the service's current track selected.
    private void populatePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service's playlist equals the activity's current one, the index mapping
                // is skipped and only the playback state is copied. When it is some other
                // playlist, it must be the same playlist as the new one; otherwise the method
                // returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only when it points at the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI. For example, if the service
                    // plays a stream at index 4 and the reloaded list has it at index 2, the
                    // search yields 2.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied whenever the service holds a playlist, including when the mapping was
                // skipped.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached both when the service held no playlist and after a successful mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist;
     * otherwise the play button shows. Exactly one of the two is visible. Both
     * buttons are looked up lazily while still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylistPlaying = (isPlaying) && (isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isCurrentPlaylistPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(isCurrentPlaylistPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * True only for a non-null URL that differs from the last URL whose stream lookup failed; a
     * null URL gives false.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null) && (!url.equals(this.lastBadUrl));
    }

    /**
     * Explains the need to change system settings and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult then resumes with the stored pair, and any
     * other outcome clears the pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String packageName = "package:com.galravik.unitedkingdomradio";
                                intent.setData(Uri.parse(packageName));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Chooses the control color, tints the play, pause and stop icons, and colors the title and
     * time text. A value of -1 uses the toolbar theme's text color, and without a toolbar theme
     * attribute the previous themeColor stays. The accent color starts as themeColor and is
     * replaced by ThemeUtils.getAccentColor when a toolbar theme exists.
     */
    private void applyToolbarColors(int newWindowColor) {
        if (newWindowColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);

                newWindowColor = ThemeUtils.getTextColor(toolbarTheme);
                this.themeColor = newWindowColor;
            }

        } else {
            this.themeColor = newWindowColor;
        }

        this.accentColor = this.themeColor;

        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);

            this.accentColor = ThemeUtils.getAccentColor(toolbarTheme, this.themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.themeColor);
        Object timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            ((TextView) timeCurrent).setTextColor(this.themeColor);
        }
        Object stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            ((ImageView) stopButton).setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid position,
     * not a live stream, and telephony present when a ringtone is requested. The first failed
     * check shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int itemPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent msg = new Intent(this, SetRingtoneService.class);
                        msg.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                        msg.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msg.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msg);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes the position the current index, then sends the service a play intent with that
     * TRACK_INDEX through startService, so playback can continue after the activity unbinds.
     * Nothing is sent when the adapter has no item there or the service is not connected, though
     * the index still moves.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(itemPosition);
        }

        if (item != null)
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The action and class come from the connected service itself.
                Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msg.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemPosition);

                startService(msg);

                // Dropping the title view makes syncPlaybackUi look it up again and write the
                // service's now-playing text.
                this.trackTitleView = null;

                // When not yet bound, the same intent is used to bind, and onServiceConnected then
                // refreshes the controls.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(msg, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state still holds
     * the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers here pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. The shell
     * playlist carries the path, automatic expansion, the stored shuffle mode, repeat off and this
     * class as owner. It goes into the manager's static slot before the service is started. The
     * service is asked to save after expanding, and the spinner stays until PLAYLIST_EXPANDED or
     * ERROR arrives.
     */
    private void expandPlaylist() {
        Intent msg = new Intent("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97559_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio97559/radio_playlist_468639_504518_97559";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio97559_PlaylistManager.setCurrentPlaylist(expander.build());

        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97559_track_files);
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97559_track_titles);
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97559_track_descriptions);
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97559_track_types);
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97559_playlist.json");
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msg);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list and runs pending auto-play. The first call creates
     * the adapter; later calls only give it the new playlist. The saved scroll position is applied
     * on every call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            // The activity is passed as context and as the row click and context-menu listener,
            // together with this screen's row layout.
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97559);

            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both the playlist and the service; if the service is not bound yet, the
        // flags are kept for onServiceConnected. An explicit track takes precedence over track 0.
        // Either one starts only when the service is stopped or paused on another playlist, so
        // playback of this playlist is not interrupted, and the flags are cleared whether or not
        // playback started.
        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!sameAsService))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!sameAsService))) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode takes precedence, and valueOf throws if the stored name is not a ShuffleMode
     * constant. Without a stored mode the playlist's is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Unlike the shuffle mode, a missing value goes straight to OFF without consulting the
     * playlist or service.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Uses getPreferences, the activity-private file, and scrolls to the saved first row, or to 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. When a
     * playlist exists, its playback state and current index are stored too.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Playlists are compared with isSamePlaylist, so a reloaded instance of the same playlist
     * still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * With the menu item present, its action view becomes the spinner layout. Otherwise the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also cancels a request kept for a menu that was not yet created.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only while it holds this playlist. The
     * title is written only when the view reference has been dropped. The polling runnable is
     * removed before it is posted, so two loops never run at once.
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the playlist in the manager's static slot before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.action.SAVE", null, this, Radio97559_PlaylistManager.class);
        msg.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97559_playlist.json");
        Radio97559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    /**
     * Static helper used from the background task. It gives false without a cache service or a
     * file name; otherwise it checks that the file exists at the cache service's item path.
     */
    private static boolean isCachedFile(Radio97559 activity, String filename) {
        return (activity.audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
                (new File(activity.audioCacheService.getItemPath(filename)).exists());
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the result is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE. A null manager counts as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "Ann", an empty album
     * and year "1999" give "Song (Ann, 1999)"; for a stream, a space and the URL follow. An empty
     * title falls back to the URL alone, and no title or URL gives an empty string. A non-empty
     * result goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title = new StringBuilder().append(title).append(" (").toString();

                    if (hasArtist) {
                        title = new StringBuilder().append(title).append(artist).toString();

                        if (hasAlbum) {
                            title = new StringBuilder().append(title).append(", ").append(album).toString();
                        }

                        if (hasYear)
                            title = new StringBuilder().append(title).append(", ").append(year).toString();
                    } else if (hasAlbum) {
                        title = new StringBuilder().append(title).append(album).toString();

                        if (hasYear)
                            title = new StringBuilder().append(title).append(", ").append(year).toString();
                    } else if (hasYear) {
                        title = new StringBuilder().append(title).append(year).toString();
                    }

                    title = new StringBuilder().append(title).append(")").toString();
                }

                // The title is non-empty in this branch, so a space separates it from the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = new StringBuilder().append(title).append(" ").toString();
                    }
                    title = new StringBuilder().append(title).append(item.uri).toString();
                }

                nowPlayingText = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The empty string passes through unwrapped, so callers can supply their own fallback.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Row clicks with a negative position are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. No entries are added for an invalid position, and the
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if ((playlist != null) && (playlist.isValidIndex(itemPosition))) {
            AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now present and a request
     * is pending, the flow continues into the storage-permission step; otherwise the pending pair
     * is cleared. The result is passed on to the superclass in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Prev and next go to the
     * service when it holds this playlist, and otherwise only move the local current index. The
     * two indicators switch the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service first and starts the current
            // index, or index 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msg.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    msg.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                    startService(msg);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(msg);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(msg);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent msg = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(msg);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent msg = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(msg);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Loads the banner into contentAdLayout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
     * action. An id of -1 means the item did not come from a row and goes to the superclass.
     * Groups 1 to 4, 6, 14 and 15 return true at once; 11 to 13 and 16 to 19 reach the final
     * return true; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent action;
        int itemPosition = item.getItemId();

        if (itemPosition != -1) {
            boolean playing;

            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }

                    return true;
                // When the write-settings grant is missing it is requested first, and
                // onActivityResult continues with the storage permission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemPosition);
                        } else
                            requestWriteSettingsPermission(1, itemPosition);
                    }

                    return true;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemPosition);
                        } else
                            requestWriteSettingsPermission(2, itemPosition);
                    }

                    return true;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemPosition);
                        } else
                            requestWriteSettingsPermission(3, itemPosition);
                    }

                    return true;
                // Shares the item's text, or a listening_to text with the station name when the
                // item gives none.
                case 4:
                    if (shareAllowed) {
                        action = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemPosition);
                            String trackInfo;
                            if (audioItem != null) {
                                trackInfo = buildNowPlayingText(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(
                                            R.string.listening_to,
                                            StationNames.getName(this, themeId));
                                }

                                action = new Intent("android.intent.action.SEND");
                                action.setType("text/plain");
                                action.putExtra("android.intent.extra.TEXT", trackInfo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (action != null) {
                            startActivity(action);
                        }
                    }

                    return true;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(itemPosition);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                // Pause is sent only when the row is the service's current track of this playlist.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        playing = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemPosition));
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(action);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        playing = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemPosition));

                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(action);
                        }
                    }
                    break;
                // For the current track, playback is reset and the cached progress set to 0. For
                // any other row only the cached progress is reset, which needs the cache service.
                // The list is redrawn when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playListUpdate = false;

                        playing = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(itemPosition));

                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                            }
                            playListUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);

                            playListUpdate = true;
                        }

                        if (playListUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Downloads the item and plays it when done. The play intent is wrapped in an
                // immutable PendingIntent and carries a second PendingIntent that reloads the
                // saved playlist. Each gets a fresh IdGenerator request code, so it is not matched
                // with an earlier PendingIntent. Live streams and non-downloadable items are
                // ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if ((audioItem != null) &&
                                (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            int requestId = IdGenerator.next();

                            Playlist playlistCopy = playlist;
                            String trackTitle = audioItem.title;

                            Intent msg = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);

                            msg.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemPosition);
                            msg.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                            if (playlistCopy != null) {
                                msg.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            msg.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97559_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                msg.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio97559_PlaylistManager.createLoadIntent(this,
                                    "Radio97559_playlist.json");

                            msg.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, msg, PendingIntent.FLAG_IMMUTABLE);

                            // Without a bound cache service, the download goes through a DOWNLOAD
                            // intent carrying the URI, the autoplay flag and the play
                            // PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadMsg = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadMsg.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);

                                    downloadMsg.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);

                                    downloadMsg.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadMsg);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Queues the download without playback, through the cache service or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if ((audioItem != null) && (audioItem.isDownloadable())) {
                            if ((!audioItem.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri);
                                } else {
                                    Intent downloadMsg = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadMsg.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                    downloadMsg.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);

                                    startService(downloadMsg);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, through the service or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteMsg = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteMsg.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);

                                startService(deleteMsg);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, restores saved state, decides auto-play and starts loading the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97559_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        // The stub is replaced with radio_controls, and it is hidden if inflation gives no view.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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


        // R.id.recycler must exist in the layout. setHasFixedSize tells RecyclerView that adapter
        // changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = StationNames.getDefaultId(this);
        }

        boolean animating = false;

        // Reads back the state written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));

            // A restored pending item means a track-info lookup was running.
            animating = pendingItem != null;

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean restarting = false;
        Intent intentFromActivity = getIntent();

        if (intentFromActivity != null) {
            // AutoPlayTrack is honored only on a fresh start, and a start from a notification
            // suppresses the automatic play of track 0.
            autoPlayTrack = (savedInstanceState == null) ? intentFromActivity.getIntExtra("AutoPlayTrack", -1) : -1;
            restarting = intentFromActivity.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null) && (!restarting);

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // copy; a non-expandable one is built straight from the four resource arrays and shown at
        // once. If the manager is loading, its broadcast will install the playlist, so only the
        // flags and the spinner are set here.
        if (!Radio97559_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97559_track_types, R.array.Radio97559_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 86,400,000 is 24 × 60 × 60 × 1000, one day in milliseconds. 0 is used when a
                // track-info dialog or lookup was in progress.
                long maxAge = (!showingTrackInfo) && (!animating) ?
                        86400000L :
                        0L;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97559/radio_playlist_468639_504518_97559";
                expander = expander.addTracks(
                        this,
                        R.array.Radio97559_track_files,
                        R.array.Radio97559_track_titles,
                        R.array.Radio97559_track_descriptions,
                        R.array.Radio97559_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = resolvePlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97559_track_types, R.array.Radio97559_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio97559_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info, and its OK button and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts a running lookup and
     * removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Object dialog;
        switch (which) {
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
                ProgressDialog progressDialog;

                dialog = progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        if (infoTask != null) {
                            // removeDialog discards the dialog, so the next showDialog(3) builds a
                            // new one.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(which);
        }
        return (Dialog) dialog;
    }

    /**
     * The refresh item stays only when needRefresh is set. A
     * showRefreshAction requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown permanently as an action with its own icon.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup, stops the blinker and drops the service reference; onStop has
     * already unbound.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items count as handled only when a playlist exists, and the
     * shuffle items and unknown ids also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                finished = true;
                break;
            // Saves the scroll position before expanding again, so the rebuilt list can return to
            // it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                finished = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    finished = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    finished = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    finished = true;
                }

                break;
            // Uses the service's now-playing text wrapped in listening_to, unless it is the
            // no_track text, and adds the current item's URI when it is shareable. For example,
            // text "Tune" with a shareable URI u gives the listening_to text for "Tune", a space,
            // then u. Without a service track, the local current item's text is used, and the
            // station name is the last fallback.
            case R.id.share:
                String nowPlayingText = "";

                if ((audioService != null) &&
                        (audioService.hasCurrentTrack())) {
                    String serviceText = audioService.getNowPlayingText();

                    if ((serviceText != null) && (serviceText.length() > 0) &&
                            (!serviceText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = String.format("%s ", nowPlayingText);
                        }

                        nowPlayingText = String.format("%s%s", nowPlayingText, currentItem.uri);
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            StationNames.getName(this, themeId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);

                startActivity(intent);

                finished = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);

                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stop);
                }

                finished = true;
                break;
            default:
                break;
        }

        return (finished) || (super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 the saved fields fill the layout; for dialog 3 the
     * lookup for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);

        // Each optional section is hidden when its text is null or empty and shown otherwise.
        if (whichDialog == 2) {
            if ((showingTrackInfo) &&
                    (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(
                            ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) ?
                                    getString(R.string.track_has_no_title) :
                                    this.trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable so the ScrollView has
                        // laid out the text first.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
        } else if (whichDialog == 3) {
            // Live streams get a stream status lookup unless their URL failed before, in which
            // case the dialog opens at once with empty info. Other items get a tag lookup: assets
            // through AssetInfoTask, anything else through FileInfoTask with the URI.
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                            @Override
                            public final void onResolved(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // A failing URL (codes -1 and -3) is not looked up again; the
                                // error toast replaces the progress dialog.
                                if ((code == StreamInfoTask.ERROR_REQUEST) || (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) lastBadUrl = url;
                                infoTask = null;
                                pendingItem = null;
                                new TrackInfoErrorRunnable(Radio97559.this).run();
                            }
                        };

                        // infoTask is set before execute so a cancel from the progress dialog
                        // reaches the task.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    // The tags (title, artist, album, year) fill the dialog, as
                    // TrackInfoDialogCallback does; a failed lookup leaves them empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            infoTask = null;
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // An asset path is prefixed with the playlist folder; for example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                fileName = new StringBuilder().append(folder).append("/").append(fileName).toString();
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        if (isDifferentFromLastBad(item.uri)) {
                                            Toast.makeText(Radio97559.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                                        } else
                                            Toast.makeText(Radio97559.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;

                        fileTask.execute(new String[]{item.uri});
                    }
                }

            } else if (uiHandler != null)
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // With no pending item, the progress dialog is removed and a toast
                        // explains that no info could be fetched.
                        removeDialog(3);

                        Toast.makeText(Radio97559.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission. An empty grantResults, as when the request
     * is interrupted, counts as denied. The pending pair
     * is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. The ad is refreshed, an EXPANDED status
     * triggers a new expansion, and a SAVED status reloads with 1 × 24 × 60 × 60 × 1000 =
     * 86,400,000 ms. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97559_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1 * 24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle) {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is stored only while dialog 2 is up
     * and its ScrollView exists; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) &&
                (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service with a START intent and player type 3, marking the binding
     * first so a second onStart cannot bind twice. Each receiver is registered only while its
     * field is null, and onStop resets the fields. syncPlaybackUi runs at once with any service
     * reference left from before, and onServiceConnected runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent msg = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);

            msg.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

            bindService(msg, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");

            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * and unbinds and unregisters everything set up in onStart. It then drops cached views and
     * clears the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isSaving = Radio97559_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Unbinds even while a bind is still pending, so a later onStart starts from a clean
        // state.
        if ((serviceBound) || (serviceBinding)) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Progress polling stops here; onStart starts it again.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Cached view references are dropped so later updates look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A headerColor of -1 leaves the controls' background unchanged. The toolbarColor passed to
     * applyToolbarColors is the parameter, not the field assigned just above, so a -1 there takes
     * colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int toolbarColor) {
        if (headerColor != -1) {
            this.toolbarColor = headerColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * The empty override keeps the superclass's version from running.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main is this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
