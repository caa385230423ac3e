/*
 * Runs the screen for one radio station: a playlist of stream entries in a RecyclerView, play,
 * pause and stop buttons, and context-menu actions, while a bound AudioService does the actual
 * playing. onCreate either builds the playlist straight from resource arrays or asks
 * Radio97564_PlaylistManager to load or expand it. The manager answers with a local broadcast, and
 * PlaylistManagerReceiver then swaps the new playlist into the playlist field and the service.
 * onStart binds the service and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them. The playlist, audioService and the pending* fields are shared by
 * playback, track-info lookups, ringtone permission steps and cache bookkeeping, and each flow's
 * callbacks set and clear them as it moves on.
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

/**
 * Activity for one station's playlist. It is its own click listener for the transport buttons, and
 * it takes row clicks and row context-menu creation from PlaylistAdapter. Each row's context menu
 * item carries the row position as its item id, and onContextItemSelected reads it back from
 * there.
 */
public class Radio97564 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * about this activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no station chosen yet. onCreate replaces it with StationNames.getDefaultId, and the
     * share actions fall back to that station's name when no track text is available.
     */
    int stationId = -1;
    /**
     * These trackInfo* strings hold what the track-info dialog (id 2) displays. showTrackInfo
     * fills them, onPrepareDialog copies them into the views, and they go through the
     * saved-instance Bundle so a recreated activity can fill the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. onSaveInstanceState captures it while the
     * dialog is shown, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new
     * lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and cleared when the
     * lookup finishes, fails or is cancelled. It is saved as "GettingTrackInfo", and a non-null
     * restored value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task (stream, asset or file variant). It is kept so the progress dialog's
     * cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose status lookup failed with a request or not-a-status-page error.
     * isNewHtml compares against it so the same URL is not queried again. Being volatile, a write
     * from another thread is visible to the next read.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it. It
     * is saved across recreation and, when restored true, forces a max-age-0 playlist load.
     */
    boolean showingTrackInfo;
    private String statusText;
    private int toolbarColor;
    /**
     * These two fields hold the ringtone kind (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position while a permission prompt or the system write-settings screen is open. -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private Playlist playlist;
    /**
     * Null until serviceConnection delivers the service. Code that uses the service tests it for
     * null first, directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. When it is null, the download and delete actions fall back to
     * startService intents addressed to AudioCacheService, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheHandle cacheLoader;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Default tint for the control icons and text. applyToolbarTheme overwrites it from the theme
     * or from the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is true once the connection callback has run. serviceBinding is true from
     * bindService until onStop, so onStart does not bind twice and onStop unbinds even if the
     * callback never came.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu: an action is offered in onCreateItemContextMenu, and
     * acted on in onContextItemSelected, only when its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Lookup results
     * are posted through it to switch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed. When it
     * is null, showRefreshItem records the spinner request in startProgressPending, and
     * onCreateOptionsMenu applies it later.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable says whether the track lists must be expanded by the playlist manager.
     * needRefresh decides whether the refresh menu item is kept. startProgressPending is a spinner
     * request waiting for the menu. All three survive recreation through the Bundle.
     */
    private boolean playlistExpandable;
    private boolean startProgressPending;
    private boolean needRefresh;
    private boolean retainingConfig;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState search it for the field views and the scroll view.
     */
    private View trackInfoView;
    private int lastRotation = -1;
    /**
     * Track index to start after launch, or -1. Whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Starts track 0 after a fresh launch that did not come from a notification. It is consumed
     * the same way as autoPlayTrack and only applies when autoPlayTrack is -1.
     */
    private boolean autoPlayOnStart;
    /**
     * Background pass that syncs cache records with the files on disk. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to AudioService. On connect it shows the current playback, reconciles the
     * activity's playlist with the service's, and then performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's serviceRef and can still be null. Each use
            // below tests it first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called before the playlist reconciliation, so the title, time and buttons show
            // whatever the service is already doing.
            updateNowPlaying();
            // Returning to a paused playback of this playlist restarts the blinking elapsed time
            // that the Paused broadcast would otherwise have started.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it gets this activity's
                // playlist. If it already holds the same playlist, the activity adopts the
                // service's instance so the current index and playback state are shared, and the
                // adapter is pointed at that instance too.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Auto-play only starts when it would not interrupt this station. The service must
                // be stopped, or paused on a different playlist. Example: paused on this same
                // playlist means nothing plays, but both auto-play requests are still cleared so a
                // later reconnect does not start a track.
                if (autoPlayTrack >= 0) {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(currentPlaylist)))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(currentPlaylist)))) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Ticks the elapsed-time text once per second. It reschedules itself only while the service
     * reports playing, so pausing or stopping ends the chain, and updateNowPlaying starts it
     * again. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Connection to AudioCacheService. On connect it makes "audio_cache.dat" the active cache and
     * then passes the per-activity file "Radio97564_cache.dat" to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97564_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheLoader is dropped together with the bound service.
            cacheLoader = null;
        }
    };
    /**
     * Phase of the blink. Each BlinkTimer tick shows the time view if the flag is set and hides it
     * otherwise, then flips the flag. The Preparing, Playing and Stopped handlers stop the timer
     * and force the view visible.
     */
    private boolean blinkOn = false;
    // Toggles the elapsed-time view to make it blink while paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The view is looked up lazily on the first call. If the layout has no time_current view, the
     * text is dropped silently.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists. It goes into the Bundle, and the
     * Stopped and now-playing-text handlers compare it with the no_track string.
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
        // ignored.
        if (position < 0) {
            return;
        } else {
            playTrackAt(position);
        }
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                // Both the OK button and cancelling clear showingTrackInfo, so the saved state
                // records the dialog as closed.
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog =
                        (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task with interruption, forgets the
                // item and discards the spinner. If no task is running, the dialog is left as it
                // is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading,
                // separator line and text are shown together when the text is non-empty and hidden
                // together otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Null or empty titles show the track_has_no_title string instead of an
                        // empty line.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                            String hasNoTitle = getString(R.string.track_has_no_title);
                            titleText.setText(hasNoTitle);
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out.
                            // An earlier scroll would have no content height to move through.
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
                    } else if ((descriptionHeading != null)||(descriptionLine != null)||(descriptionText != null)){
                        if (descriptionHeading != null)
                        {descriptionHeading.setVisibility(View.GONE);}
                        if (descriptionLine != null)
                        {descriptionLine.setVisibility(View.GONE);}
                        if (descriptionText != null)
                        {descriptionText.setVisibility(View.GONE);}
                    }
                }
                break;
            case 3:
                // Preparing the spinner is what starts the lookup. A live stream whose URL is not
                // the last failed one gets a StreamInfoTask, while a live stream that already
                // failed shows an empty result at once. Other items get an asset or file task, and
                // a missing item removes the spinner.
                final AudioItem finalAudioItem = pendingTrackItem;
                if (finalAudioItem != null) {
                    if (finalAudioItem.type.isLiveStream()) {
                        // isNewHtml is false for a null URL and for the URL stored in lastBadHtml.
                        // Example: after a lookup of URL U failed with a request error, a second
                        // request for U skips the network and shows only the title and
                        // description.
                        if (isNewHtml(finalAudioItem.uri)) {
                            pendingTrackItem = finalAudioItem;
                            StreamInfoTask.ResolveListener trackInfoListener =
                                    new StreamInfoTask.ResolveListener() {
                                        @Override
                                        public final void onResolved(TrackInfo2 trackInfo) {
                                            showTrackInfo(finalAudioItem, trackInfo);
                                        }

                                        @Override
                                        public final void onError(String url, int code) {
                                            // A stream that cannot be reached (-1) or answers no
                                            // status page (-3) is remembered and not asked again.
                                            if ((code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (code == StreamInfoTask.ERROR_REQUEST)) {
                                                lastBadHtml = url;
                                            }
                                            // The lookup ends with the error toast.
                                            pendingTask = null;
                                            pendingTrackItem = null;
                                            new TrackInfoErrorRunnable(Radio97564.this).run();
                                        }
                                    };
                            pendingTask =
                                    new StreamInfoTask(trackInfoListener);
                            String streamUrl = finalAudioItem.uri;
                            pendingTask.execute(new String[]{streamUrl});
                            break;
                        } else {
                            // An empty TrackInfo2 makes showTrackInfo fill in just the item's
                            // title and description.
                            TrackInfo2 failedInfo = TrackInfo2.empty();
                            showTrackInfo(finalAudioItem, failedInfo);
                        }
                    } else {
                        pendingTrackItem = finalAudioItem;
                        // The tags are shown by the station's own tag callback.
                        TrackInfoCallback trackInfoListener =
                                new TrackInfoCallbackImpl(this, finalAudioItem);
                        // Bundled assets are read through an AssetFileDescriptor. Any other URI is
                        // passed to FileInfoTask as a string.
                        if (finalAudioItem.isAsset()) {
                            pendingTask =
                                    new AssetInfoTask(trackInfoListener);
                            try {
                                String trackUrl = finalAudioItem.uri;
                                // A non-empty playlist folder is put in front of the asset name.
                                // Example: folder "music" and URI "song.mp3" open
                                // "music/song.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    trackUrl = assetFolder + "/" + trackUrl;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(trackUrl);
                                pendingTask.execute(new AssetFileDescriptor[]{fd});
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            TrackInfo2 failedInfo = TrackInfo2.empty();
                                            showTrackInfo(finalAudioItem, failedInfo);
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            pendingTask =
                                    new FileInfoTask(trackInfoListener);
                            String friendlyName = finalAudioItem.uri;
                            pendingTask.execute(new String[]{friendlyName});
                            break;
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The three tone cases share a two-step flow. First comes the system
                // write-settings permission (requestWriteSettingsPermission, answered in
                // onActivityResult with code 50), and then storage permission through
                // requestRingtonePermission.
                case 1:
                    if (ringtoneEnabled)
                        if (canWriteSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // The text comes from describeItem. If that is empty, it falls back to
                    // "listening to" plus the station name, and a missing playlist or item shows
                    // an error toast instead of a chooser.
                    if (shareEnabled) {
                        int messageId = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackTitle = describeItem(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (messageId != 0) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        break;
                    }
                    break;
                case 6:
                    // Records the item and shows the spinner. onPrepareDialog(3) then starts the
                    // actual lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                        break;
                    }
                    break;
                case 11:
                    // Download, then play. A PLAY intent for AudioService is wrapped in an
                    // immutable PendingIntent and handed to the cache service to fire once the
                    // file is ready. Live streams and items that are not downloadable are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            PendingIntent autoPlayIntent = null;
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97564_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackTitle);
                            }
                            // The load intent travels with the play intent, so the service has a
                            // way to reload this playlist file itself. It uses its own IdGenerator
                            // request code so its PendingIntent stays distinct from the play
                            // PendingIntent.
                            Intent loadIntent = Radio97564_PlaylistManager.createLoadIntent(this, "Radio97564_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            // FLAG_IMMUTABLE keeps whoever sends this PendingIntent from changing
                            // the wrapped intent's extras.
                            autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with the AUTOPLAY flag and
                                // the PendingIntent attached.
                                if (audioCacheService != null) {
                                    String fromUri = audioItem.uri;
                                    audioCacheService.downloadItem(fromUri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }

                    break;
                case 12:
                    // Download without playback: AUTOPLAY is false, or requestDownload is called
                    // on the bound service.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                String fromUri = audioItem.uri;
                                audioCacheService.requestDownload(fromUri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service. Without it the action
                    // does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            audioCacheService.cancelDownload(fromUri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the clicked row.
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the clicked row is the current track of the
                    // playlist the service is playing. On any other row they do nothing.
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Resets a track's saved progress. On the service's current track, playback is
                    // reset as well as the cached progress. On any other row only the cache
                    // progress is zeroed, which needs the cache service. Rows are redrawn only
                    // when something was reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean progressReset = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, directly through the bound service or with a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next are forwarded to it.
                // Otherwise only the local playlist cursor moves and the rows are redrawn, and
                // with no playlist an error toast is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle from the effective mode (stored preference first), so the button
                // works before any playlist exists.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean initialized = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97564_activity_title);
        // setInflatedId(View.NO_ID) keeps the id that the inflated layout's root already has. If
        // the stub yields nothing, it is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        // The recycler view is expected in audio_main. It is used without a null check here and in
        // playTrackAt.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        // Restores the dialog, lookup and menu state saved by onSaveInstanceState. A restored
        // pending lookup item marks the activity as initialized.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                initialized = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean wasLaunchedFromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch. A recreation after
            // rotation must not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            wasLaunchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = ((savedInstanceState == null) && (!wasLaunchedFromNotification));
        // If the manager is idle, an expandable playlist is loaded from its saved JSON file. A
        // playlist that is not expandable is built synchronously from the resource arrays and
        // shown at once.
        if (!Radio97564_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97564_track_types, R.array.Radio97564_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: during a fresh launch the max age is 86400000 ms, which is 24 hours. If
                // the info dialog was open, or a lookup was pending, it is 0.
                long maxAgeMillisecs = (showingTrackInfo) || (initialized) ? 0L : 86400000L;
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio97564/radio_playlist_468639_504518_97564";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Radio97564_track_files, R.array.Radio97564_track_titles, R.array.Radio97564_track_descriptions, R.array.Radio97564_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, for example for a previous instance. No new request
            // is sent, the flags are computed only on a fresh launch, and the spinner is shown if
            // an expansion is running.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Radio97564_track_types, R.array.Radio97564_track_files);
                needRefresh = isExpandable;
                playlistExpandable = isExpandable;
            }
            if (Radio97564_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so the text colour comes from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService call while the first connection is still
        // pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker about this activity with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97564_activity_title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // MenuItem.SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of
                // the overflow menu.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the result of the base class's three-argument onCreateOptionsMenu, called with
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // defaultSuper marks items handled here. The final return is true for those without
        // consulting the superclass. Shuffle items, and repeat items when there is no playlist,
        // also go to the superclass.
        boolean defaultSuper = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                defaultSuper = true;
                break;
            }
            case R.id.share: {
                // The message comes from the first source that yields text: the service's
                // now-playing text (unless it is the no_track string) plus a shareable URI, then
                // describeItem on the playlist's current item, then "listening to" with the
                // station name.
                String message = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                defaultSuper = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                defaultSuper = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                defaultSuper = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    defaultSuper = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    defaultSuper = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    defaultSuper = true;
                    break;
                }
                break;
            }
        }
        return (defaultSuper) || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97564_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Radio97564_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ((serviceBound) || (serviceBinding)) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // The progress updater stops here; onStart's updateNowPlaying starts it again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and their commas. For example,
     * title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A web URL is appended
     * after a space. An item without a title falls back to its URI, and a non-empty result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackTitle = title;
            } else {
                String description = item.uri;
                if ((description != null) && (description.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Named preferences file used for the shuffle and repeat modes. The list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored shuffle mode wins. Without one, the mode comes from the local playlist, then the
     * service, and otherwise it is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Unlike shuffle, repeat does not consult the playlist or service. With nothing stored it is
     * OFF.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        String storedMode = getPrefs().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist. Many UI updates are gated on it so another station's playback is ignored.
     */
    private boolean isPlayingPlaylist() {
        boolean isEqual = false;
        if ((audioService != null) && (playlist != null)) {
            isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isEqual;
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int titleId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Below Android M there is no write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is available. Otherwise it needs a phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAge. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.action.LOAD", null, this, Radio97564_PlaylistManager.class);
        String playlistName = "Radio97564_playlist.json";
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A fresh playlist is built from the resource arrays and parked with setLastPlaylist, and the
     * same arrays are sent by resource id for the manager to expand and then save. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Context ctx = getApplicationContext();
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.action.EXPAND", null, ctx, Radio97564_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio97564/radio_playlist_468639_504518_97564";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Radio97564_PlaylistManager.setLastPlaylist(newPlaylist);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97564_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97564_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97564_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97564_track_types);
        String playlistName = "Radio97564_playlist.json";
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The adapter is created on first use and otherwise repointed at the current playlist. The
     * saved scroll position is then restored. The pending auto-play runs with the same
     * interruption rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97564));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            Playlist currentPlaylist;
            boolean samePlaylist;
            boolean canPlay;
            if (autoPlayTrack >= 0) {
                currentPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                canPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist));
                if (canPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                currentPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                canPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist));
                if (canPlay) {
                    playTrackAt(0);
                }
            }
            // autoPlayOnStart is cleared whenever both a playlist and service exist, even if
            // nothing was started.
            autoPlayOnStart = false;
        }
    }

    /**
     * The manager takes the playlist from the static setLastPlaylist slot, so it must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.action.SAVE", null, this, Radio97564_PlaylistManager.class);
        String playlistName = "Radio97564_playlist.json";
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", playlistName);
        Radio97564_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        // Scrolls to the stored first visible row, 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. The playback state and
            // current index are saved alongside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * If the menu item does not exist yet, the request is kept in startProgressPending for
     * onCreateOptionsMenu. Otherwise the item's action view becomes the progress layout.
     */
    private void showRefreshItem() {
        boolean needsReapply = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
        } else {
            needsReapply = true;
        }
        startProgressPending = needsReapply;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is pushed only while
     * trackTitleView is null, which is the case after onStop or playTrackAt drop the cached view.
     * The ticker is removed before it is reposted, so only one chain runs.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int msecs = audioService.getPosition();
                if (msecs != -1) {
                    String seekText = TimeFormatter.format(msecs);
                    setTimeText(seekText);
                } else {
                    setTimeText("0:00");
                }
                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The pending state is cleared at once. The dialog swap is posted to the handler, so it runs
     * on the handler's thread after the caller returns. The spinner is removed and dialog 2 is
     * shown with the new fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // When info is null, or is the object TrackInfo2.empty() returns, only the
                    // item title is shown. Otherwise the song title is added below two line
                    // separators and the status block is built: online or offline, then the
                    // current and unique listeners, peak, maximum and bitrate lines.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineEnd = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String onlineText;
                        if (info.status != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        } else {
                            onlineText = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = shoutcast + onlineText + lineEnd;
                        String currentListeners = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        String bitrate = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        shoutcast = shoutcast + currentListeners + lineEnd + peakListeners + lineEnd + maxListeners + lineEnd + bitrate;
                    }
                    // Artist, album and year are blanked so their sections are hidden. The
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last URL whose lookup failed.
     */
    private boolean isNewHtml(String descriptionHtml) {
        return (descriptionHtml != null) && (!descriptionHtml.equals(lastBadHtml));
    }

    /**
     * Remembers the tone kind and position, then checks storage permission. If it is missing, a
     * rationale dialog or the system prompt follows, with the answer coming through
     * onRequestPermissionsResult. If it is already granted, the tone is set at once and the
     * pending state cleared.
     */
    private void requestRingtonePermission(final int code, final int itemId) {
        pendingRequestCode = code;
        pendingItemIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            int type;
            switch (code) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(itemId, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(itemId, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(itemId, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and switches on the button pressed. Dismissing
     * the dialog runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Explains why, then opens the system write-settings screen for this package with request code
     * 50. onActivityResult resumes the flow from there.
     */
    private void requestWriteSettingsPermission(final int code, final int itemId) {
        pendingRequestCode = code;
        pendingItemIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the playlist cursor, gives the service the playlist and sends PLAY with the index. If
     * the service is not bound yet, the same intent is used to bind, so onServiceConnected
     * refreshes the display once it connects.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying push the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and a phone radio when a ringtone is requested. The first check that fails shows its
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the tone type.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType) {
        boolean sdCardWritable = isExternalStorageMounted();
        if (sdCardWritable) {
            if ((this.playlist != null)) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if ((hasTelephony) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs the bound cache service to turn the URI into a file path. False for null or empty
     * input.
     */
    private boolean isItemFilePresent(String uriString) {
        boolean isPresent = false;
        if ((audioCacheService != null) && (uriString != null) && (uriString.length() > 0)) {
            String filePath = audioCacheService.getItemPath(uriString);
            File file = new File(filePath);
            isPresent = file.exists();
        }
        return isPresent;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void setLastPlaylistFromReceiver(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different instance with the same content, the service's
                // current position is carried over to the loaded list. If the service's index is
                // -1, or points at an item other than the one playing, the playing item is looked
                // up in the loaded list by item and then by URI.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist inherits the service's playback state before it replaces the
                // service's playlist. A different playlist in the service makes the method return
                // before any handover.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Pause is visible, and play hidden, only while the service is playing this playlist. Example:
     * playback of another station leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visibility = (isPlaying) && (isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibility) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibility) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies shuffle to both the local and service playlists and stores it. Menu callers pass
     * null and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is updated through setRepeatMode and the local playlist by its field. The mode
     * is then stored for getPlaylistRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Picks the text colour (the given value, or the toolbar theme's text colour when -1) and
     * tints the play, pause and stop icons with SRC_IN. It also colours the title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color != -1) {
            this.textColor = color;
        } else {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        this.toolbarTextColor = this.textColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs loaded or expanded playlists.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds this one, and then the new playlist is pushed to the
                // service as well.
                boolean hadActivePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97564_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is taken from getPlaylistRepeatMode on load, and the shuffle mode from
                    // getPlaylistMode. Values stored in the loaded file are therefore overridden.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLastPlaylistFromReceiver(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved again straight away.
                    savePlaylist();
                    if (hadActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the blink if the service sits paused on this playlist.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt and expanded from resources.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, minus the save: the expand request already asked the
                // manager to save. The spinner is hidden even if no playlist arrived.
                boolean hadActivePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97564_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLastPlaylistFromReceiver(playlist);
                    refreshPlaylistView();
                    if (hadActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect here, which is hiding the spinner.
                String raw = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (raw != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(raw);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                    intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                    // The STATE extra is converted with PlaybackState.valueOf.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // A new track is starting: show its title and the pause button, stop
                        // blinking and zero the position.
                        case Preparing: {
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (timeCurrentView != null)) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateNowPlaying restarts the once-a-second time ticker.
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (timeCurrentView != null)) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        case Stopped: {
                            // The seek bar is looked up only here. Stopping zeroes it and the
                            // time, shows play, stops blinking, and clears the title unless it
                            // already reads no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHandler != null) && (timeCurrentView != null)) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so per-row state indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String seekPositionText = TimeFormatter.format(seekPosition);
                        setTimeText(seekPositionText);
                    } else {
                        int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                        String seekPositionText = TimeFormatter.format(seekPosition);
                        setTimeText(seekPositionText);
                    }
                } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text is shown only if the title is unset or no_track, so a title cleared by
                    // Stopped stays empty.
                    String trackTitle = null;
                    String extraString = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                    if ((extraString != null) && (extraString.length() != 0)) {
                        trackTitle = extraString;
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                                trackTitle = extraString;
                            } else {
                                trackTitle = "";
                            }
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line. A null message is ignored.
                    String extraString = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                    if (extraString != null) {
                        setTrackTitle(extraString);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with playback. It
     * returns true when any record changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97564 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                int index = 0;
                boolean cacheEnabled = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                // With the service present, playback markers are also maintained. Rows that are
                // not the service's current track lose PLAYING or STREAMING and become STOPPED.
                // The current track is marked STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    boolean isCurrent = false;
                    boolean isCurrentOption = false;
                    isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For a playlist the service is not playing, the comparison item is
                        // AudioItem.empty(). The isCurrent checks below keep it from marking any
                        // row.
                        currentItem = AudioItem.empty();
                    }
                    int maxItemCount = activity.playlist.size();
                    // The loop also ends early when the task is cancelled, as onStop does.
                    for (index = 0; (index < maxItemCount) && (!isCancelled()); index = index + 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            isCurrentOption = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isItemAvailable(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.completed) {
                                    // A completed record whose file is missing is marked
                                    // incomplete. With caching disallowed, the file counts as
                                    // missing, so every completed record in the list is reset.
                                    boolean localFileExists = (cacheEnabled) && (activity.isItemFilePresent(cacheItem.fileName));
                                    if (!localFileExists) {
                                        activity.audioCacheService.setItemCompleted(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes completed if its file exists,
                                    // and goes back to NONE otherwise.
                                    boolean localFileExists = (cacheEnabled) && (activity.isItemFilePresent(cacheItem.fileName));
                                    if (localFileExists) {
                                        activity.audioCacheService.setItemCompleted(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requested again only when downloads are
                                // allowed, and only for downloadable, non-live items.
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrent) || (!isCurrentOption)) {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            if (isCurrent) {
                                if (isCurrentOption) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-presence checks run.
                    int maxItemCount = activity.playlist.size();
                    for (index = 0; (index < maxItemCount) && (!isCancelled()); index = index + 1) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isAvailable = activity.audioCacheService.isItemAvailable(fromUri);
                            if (isAvailable) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.completed) {
                                    boolean localFileExists = (cacheEnabled) && (activity.isItemFilePresent(cacheItem.fileName));
                                    if (!localFileExists) {
                                        activity.audioCacheService.setItemCompleted(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = (cacheEnabled) && (activity.isItemFilePresent(cacheItem.fileName));
                                    if (localFileExists) {
                                        activity.audioCacheService.setItemCompleted(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object resultObj) {
            // Redraws only when the pass was not cancelled and changed something.
            Boolean result = (Boolean) resultObj;
            boolean cancelled = isCancelled();
            if ((!cancelled) && (result) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
