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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as both adapter callbacks, which is why
 * refreshPlaylistAdapter passes this activity three times to the PlaylistAdapter constructor.
 */
public class Radio97578 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Visibility to apply on the next blink tick; the blink runnable applies it and then flips it,
     * so successive ticks alternate the elapsed-time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * URI of the last live stream whose status page gave no metadata; isNotLastBadHtml compares
     * against it so the same stream is not queried again, and it survives recreation under the key
     * LastBad7Html. It is volatile and is written from inside the stream info callback.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, and so on the main thread; task callbacks post their dialog
     * changes through it so those changes run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the binding connects and cleared only in onDestroy, not in onServiceDisconnected;
     * callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBinding is true from each bindService call until onStop, so a bind that is still
     * pending is also undone there.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while the receiver is registered: onStart registers only when it is null,
     * and onStop unregisters and clears it, so repeated start and stop cycles do not register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and text, replaced by applyToolbarTheme with either the theme's
     * text colour or a swatch colour.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Derived by applyToolbarTheme from the theme accent, starting from toolbarThemeColor.
     */
    private int toolbarTextColor = -536870913;
    /**
     * shareEnabled gates the per-track share menu entry and its handler; shareMenuVisible decides
     * in onCreateOptionsMenu whether the toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The playlist shown in the list. It is replaced wholesale, by the service's own object on
     * connect or by the manager's result on load or expansion, and the adapter and service are
     * then pointed at the new object.
     */
    private Playlist playlist;
    /**
     * Local broadcast manager used for all three receivers, so these broadcasts stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is saved with the
     * instance state so a recreated activity knows the dialog was open, and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Rotation of the default display read in onCreate; it stays -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved, restored and compared with the no_track string.
     */
    private String statusText;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the spinner, and startRefreshProgress clears the flag.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable,
     * or it is restored from saved state.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track arrays describe a playlist the manager must expand. Expandable playlists
     * are loaded and saved through the manager service, and other playlists are built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Track index requested by the AutoPlayTrack intent extra on first creation, or -1 for none.
     * It is consumed by whichever of onServiceConnected or refreshPlaylistAdapter first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification. It asks for the first track
     * to start once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Content view of the track info dialog. It is kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view; it is reset to 0 for each newly fetched
     * track and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog. They are filled before showDialog(2) and saved with
     * the instance state, and a null or empty value hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to choose the kind of fetch, and it is saved so a recreated activity runs the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler or onDestroy can cancel it;
     * each completion path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Station id used in the fallback share text; it is -1 until onCreate assigns the default from
     * StationNames.
     */
    int sourceId = -1;
    /**
     * Each flag gates one context-menu entry and its handler: ringtone (group 1), notification
     * sound (group 2) and alarm sound (group 3).
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private CacheHandle cacheLoader;
    /**
     * Set only by cacheServiceConnection. While it is null, the cache actions send intents to
     * AudioCacheService instead of calling the service directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Receives the two outcome broadcasts of SetRingtoneService; it is registered and cleared
     * alongside the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A single Toast reused by showToast, so each message updates this one toast instead of
     * creating a new one.
     */
    private Toast toast = null;
    /**
     * Player type read from preferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Binding callbacks for AudioService. On connect, the activity and the service are made to
     * share one playlist, and any pending autoplay request is served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            // The binder exposes the service through serviceRef; the result may be null, and the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the buttons and time reflect the service even before the playlists are
            // reconciled; it does nothing unless the service is playing this playlist.
            updatePlaybackUi();

            if (audioService != null) {
                // Restores the blinking time display when the service is already paused on this
                // playlist, which is the same effect a Paused broadcast has in the receiver.
                if (isPlayingPlaylist() && audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Playlist hand-over. If the service holds a non-empty playlist with the same
            // identity, the activity adopts the service's object; if the service holds a different
            // non-empty playlist, nothing is pushed; if it holds none or an empty one, this
            // activity's playlist is pushed to it.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null
                        && playlistFromService.size() != 0) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        // Player type 3 and autoplay off are written on each hand-over, as
                        // playTrack also does.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is repointed so its rows draw from the shared object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistFromService);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track named by the AutoPlayTrack extra wins over the plain first-launch
                // autoplay. Both are cleared after use so a later rebind (onStart after onStop)
                // does not start playback again. Either plays only on a stopped service, or one
                // paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. They track cacheBound and hold the service
     * reference that the cache context actions use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made active first, and then the file named after this
            // activity is handed to mergeAndDeleteCache.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97578_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheLoader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily by the helpers that use them; onStop resets trackTitleView
     * and seekBar, playTrack resets trackTitleView, and the next use finds them again.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while the cache service binding is connected.
     */
    private boolean cacheBound;
    /**
     * Each tick shows or hides the elapsed-time text. The timer starts when playback pauses and
     * stops when playback prepares, plays or stops, and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while the service reports playing. It reposts
     * itself only in that state, so a pause or a stop ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means there is none, and the text then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000 /* delayMillis */);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000 /* delayMillis */);
                    }
                }
            }
        }
    };
    /**
     * Pending ringtone request kept across the settings screen and the permission dialogs: the
     * menu group (1 ringtone, 2 notification, 3 alarm) and the row position. Both are -1 when
     * nothing is pending.
     */
    private int ringtoneRequestCode = -1;
    private int ringtoneTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97578_activity_title);
        // The controls come from a ViewStub in the shared audio layout, which is swapped here for
        // the radio controls layout; if inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if it is not already known, and wired only if the layout
        // has it; clicks go to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Takes the default station id while none is set.
        if (sourceId == -1)
            sourceId = StationNames.getDefaultId(this);

        // Becomes true when the restored state shows the info dialog open or a fetch pending; the
        // playlist is then loaded with a max age of 0 instead of one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The restored keys must match the ones written in onSaveInstanceState.
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingItem =
                (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress =
                savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation, because getIntent
            // returns the same intent after a recreation.
            autoPlayTrack =
                (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Example: a launcher start gives true; a start from the playback notification
        // (fromNotification true) gives false, and so does any recreation.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is idle, this screen decides now how to get its playlist; when
        // the manager is busy, the playlist arrives later through PlaylistManagerReceiver.
        if (!Radio97578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97578_track_types,
                R.array.Radio97578_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 0 ms when track info state was restored, and otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms; PlaylistManagerReceiver handles
                // the outcome.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ?
                    0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Fixed playlist: it is built synchronously from the four track resource arrays,
                // with shuffle from preferences and repeat off, and then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path =
                    "Radio97578/radio_playlist_468639_504518_97578";
                // addTracks returns the expander that is configured and built from here on.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Radio97578_track_files,
                    R.array.Radio97578_track_titles,
                    R.array.Radio97578_track_descriptions,
                    R.array.Radio97578_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // show playlist in RecyclerView
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; after a recreation the restored value
            // stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97578_track_types,
                    R.array.Radio97578_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio97578_PlaylistManager.isExpanding(this)) {
                // show refresh in progress
                startRefreshProgress();
            }
        }

        // we want media buttons to adjust stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad slot; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the theme's own text colour; onToolbarSwatchReady calls this again later with
        // a swatch colour.
        applyToolbarTheme(-1);
    }

    /**
     * Records the text before touching the view, so statusText is current even when the view does
     * not exist.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Finds the elapsed-time view lazily; if the view is missing, the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar with its icon, or it is removed. The refresh item
     * is kept only when refreshNeeded, and refreshMenuItem is reset on each inflation so no
     * earlier item is used; a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(
                    R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        refreshMenuItem = null;
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        } else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and stops both timed loops. progressRunnable also checks
     * audioService, which is cleared last.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. On return, if writing is now allowed and a request is pending, the request resumes
     * with the stored group and position; otherwise the pending request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (ringtoneRequestCode != -1 && ringtoneTrackIndex != -1)
                    setRingtoneWithPermission(ringtoneRequestCode, ringtoneTrackIndex);
            } else {
                ringtoneRequestCode = -1;
                ringtoneTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Yields radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist object is handed to the manager through a static setter before the SAVE intent
     * starts the service; the intent itself carries only the target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.action.SAVE");
        intent.setComponent(new ComponentName(this, Radio97578_PlaylistManager.class));
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97578_playlist.json");
        Radio97578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds at most once per start, because the two flags also cover a bind still pending from
     * playTrack. The bind intent carries player type 3, and BIND_AUTO_CREATE creates the service
     * if needed.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START");
            startIntent.setComponent(new ComponentName(this,
                AudioService.class));
            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                3);
            bindService(startIntent, audioServiceConnection,
                BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver,
                            filter);
        }

        // Refreshes with the service reference left from an earlier binding, if there is one;
        // onServiceConnected refreshes again once the new binding connects.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll row, player state and current track in the activity preferences each
        // time the screen leaves the foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A matchingSwatch of -1 means there is no swatch; the controls then keep their background,
     * and only the text colours are updated.
     */
    @Override
    protected void onToolbarSwatchReady(int matchingSwatch,
                int textSwatch) {
        if (matchingSwatch != -1) {
            toolbarColor = matchingSwatch;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textSwatch);

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97578_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established or pending binding is undone. A service that was also started with
        // startService keeps running.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are forgotten so the next start looks them up again. With seekBar null,
        // position updates go to the time text only, until the Stopped handler finds the seek bar
        // again.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears the pending-spinner flag.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1, the tint comes from the toolbar theme's text colour, and the current value is kept
     * when the theme attribute resolves to 0; any other value is used directly. toolbarTextColor
     * is then derived from the theme accent, but the controls are tinted with toolbarThemeColor.
     */
    private void applyToolbarTheme(int textSwatch) {
        if (textSwatch == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            toolbarThemeColor = textSwatch;
        }

        toolbarTextColor = toolbarThemeColor;
        int textThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textThemeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, textThemeResId),
                    toolbarThemeColor);
        }

        // Each control is tinted only if it is present in the inflated layout; SRC_IN replaces the
        // icon's colour while keeping its shape.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarThemeColor,
                PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarThemeColor,
                PorterDuff.Mode.SRC_IN);

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(toolbarThemeColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(toolbarThemeColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(toolbarThemeColor,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise TrackInfoScrollY is not written, and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo",
                pendingItem);

        outState.putString("LastBad7Html",
            lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
            trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                    trackInfoTitle);
        outState.putString("TrackInfoAlbum",
            trackInfoAlbum);
        outState.putString("TrackInfoArtist",
            trackInfoArtist);
        outState.putString("TrackInfoYear",
            trackInfoYear);
        outState.putString("TrackInfoShoutcast",
            trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
            trackInfoDescription);

        outState.putBoolean(
                "StartProgressWhenActionReady",
                refreshInProgress);

        outState.putBoolean(
                "NeedRefreshAction",
                refreshNeeded);

        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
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
     * Only expandable playlists are refreshed on return. Status EXPANDED runs the expansion again,
     * SAVED reloads the file with a max age of one day, and any other status leaves the current
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97578_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Managed dialogs: id 2 is the track info dialog, and id 3 is the indeterminate progress
     * dialog shown while info is fetched. The framework creates each dialog once and calls
     * onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later save records the dialog as
                // closed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;
        case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Case 2 fills the info view from the trackInfo fields; case 3 starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // There is nothing to fill unless the dialog is meant to be visible and its view
            // exists.
            if (!showingTrackInfo || trackInfoView == null)
                break;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows track_has_no_title instead.
                titleText.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, divider line and text) is shown only for a non-empty value.
            // Example: a trackInfoArtist of "" hides all three artist views.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out, and it
                    // restores trackInfoScrollY.
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }

            break;
        case 3: {
            // Live streams fetch a status page, assets are read through a file descriptor, and
            // other URIs go to FileInfoTask. A completed fetch removes dialog 3 and shows dialog
            // 2; with no item, dialog 3 is only removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that already failed skips the request and goes straight to
                    // onTrackInfoReady with TrackInfo2.empty(). Example: stream U fails once,
                    // lastBadHtml becomes U, and the next info request for U makes no network
                    // call.
                    if (isNotLastBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 metadata) {
                                onMetadataLoaded(metadata);
                            }

                            // No metadata: the request failed (-1) or the answer is not a status
                            // page (-3).
                            @Override
                            public void onError(String url, int code) {
                                onMetadataLoaded(null);
                            }

                            private void onMetadataLoaded(TrackInfo2 metadata) {
                                if (metadata == null) {
                                    // remember the stream whose status page could not be read
                                    lastBadHtml = item.uri;
                                    metadata = TrackInfo2.empty();
                                }
                                onTrackInfoReady(item, metadata);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                        // The task is stored so the progress dialog's cancel handler can stop it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback tagsCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        trackInfoTask = null;
                        pendingItem = null;
                        // The task fields are cleared at once, and the dialog swap is posted to
                        // the handler so it runs on the main thread.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // Tag values fill the fields. An empty tag title falls back to
                                    // the item title, and without tags the artist, album and year
                                    // become empty. Example: a tag title of "" with item title
                                    // "Intro" gives trackInfoTitle "Intro".
                                    trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : item.title;
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask remoteTask = new FileInfoTask(tagsCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is dismissed and nothing is fetched.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        }
    }

    /**
     * Shared finish for stream metadata. It clears the task and the pending item immediately, then
     * on the main thread swaps the progress dialog for the filled info dialog, with the scroll
     * offset reset.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the title and status text from stream metadata, where only an object other than
     * TrackInfo2.empty(), compared by reference, counts as metadata. Example: item title "Station
     * A" and song title "Tune" give "Station A", two line separators, then "Tune"; an empty song
     * title leaves "Station A".
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Five lines: online or offline from status (non-zero means online), current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream metadata has no tag fields, so artist, album and year are cleared, and their
        // sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or for the stream recorded in lastBadHtml; while lastBadHtml is null,
     * every non-null URL passes.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The menu item id carries the row position, and the group id selects the action; an id of -1
     * belongs to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int categoryOrder = item.getGroupId();
        // Groups: 6 track info; 1 to 3 ringtone, notification sound and alarm sound; 4 share; 11
        // download then play; 12 download; 13 cancel download; 18 reset progress; 16 pause; 17
        // stop; 14 and 15 play; 19 delete the cached file.
        switch (categoryOrder) {
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // The item is stored before showDialog(3), whose preparation starts the fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Without permission to write system settings, the request is parked and the settings
        // screen is offered; otherwise it moves on to the storage permission check.
        case 1: if (ringtoneEnabled) {
                if (!canWriteSettings())
                    requestWriteSettingsPermission(1,
                        position);
                else
                    setRingtoneWithPermission(1, position);
            }
            break;
        case 2: if (notificationSoundEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(
                            2,
                            position);
                } else {
                    setRingtoneWithPermission(
                            2,
                            position);
                }
            }
            break;
        case 3: if (alarmSoundEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(
                            3,
                            position);
                } else {
                    setRingtoneWithPermission(3, position);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The share text comes from the item, and the station name is used when
                        // that text is empty. Without an item or a playlist, a toast explains and
                        // nothing is shared.
                        String stationName = buildNowPlayingText(audioItem);

                        if (stationName.length() == 0)
                            stationName =
                                getString(R.string.listening_to,
                                    StationNames.getName(this,
                                        sourceId)).toString();

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                stationName);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Download with autoplay: a PLAY intent for this row is wrapped in a
                    // PendingIntent and handed to the cache service as the autoplay intent. It
                    // names the playlist, the manager's action prefix and a second PendingIntent
                    // that reloads the saved playlist file. Each PendingIntent gets its own
                    // request code from IdGenerator so the two are not matched as one.
                    int nextId = IdGenerator.next();
                    Playlist p = playlist;
                    String lastTitle = audioItem.title;
                    Intent audioIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY");
                    audioIntent.setComponent(new ComponentName(this,
                        AudioService.class));
                    audioIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                    audioIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                        3);
                    if (p != null) {
                        audioIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", p.id);
                    }
                    audioIntent.putExtra(
                            "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97578_PlaylistManager.getActionPrefix());
                    // The title extra is added only when it is non-empty.
                    if (lastTitle != null && !lastTitle.isEmpty())
                        audioIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", lastTitle);
                    Intent loadPlaylistIntent = Radio97578_PlaylistManager
                            .createLoadIntent(this, "Radio97578_playlist.json");
                    audioIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(),
                            loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            nextId, audioIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false,
                                    true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Plain download, for downloadable, non-live items only; without a bound cache
                    // service, a DOWNLOAD intent with AUTOPLAY false is sent instead.
                    if (audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it, the selection is ignored.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 18:
            // Resets the row's saved progress to 0. If the row is the service's current track on
            // this playlist, playback is also reset, even without a cache service, and the list is
            // redrawn whenever anything changed.
            if (audioService != null && playlist != null) {
                boolean notify = false;
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    notify = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    notify = true;
                }
                if (notify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 16: {
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case 14:
        // Both play groups start the row through playTrack.
        case 15: playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 19:
            // Deletes the row's cached file, either directly through the bound cache service or
            // with a DELETE intent.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);

                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when a guard inside skipped the action.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int viewId = v.getId();
        // Play pushes this playlist into the service, then asks it to play the current index, or
        // index 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                        3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is on this playlist, the service moves the track; otherwise only the
            // local index moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(
                    audioService.getPrevAction(),
                            null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(
                    audioService.getNextAction(),
                            null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF; with no
            // playlist, the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Share text: the service's now-playing text, wrapped in listening_to and skipped
                // if it is empty or equals no_track, plus the current item's URI when that URI is
                // shareable. Without a service track, the playlist's current item is used, and the
                // station name is the last resort. Example: text "Song" with shareable URI U gives
                // listening_to("Song"), a space, then U.
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle).toString();
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            StationNames.getName(this,
                                sourceId)).toString();
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String extraText = listeningTo;
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single: // repeat one
                // The repeat items apply only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all: // repeat all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list state and re-expands the playlist; the spinner runs until
                // PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop clears it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". A
     * shareable URI is appended after a space. An untitled item uses its URI, or "" when that is
     * empty. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                boolean includeArtist =
                    audioItem.artist != null &&
                        audioItem.artist.length() > 0;
                boolean includeAlbum =
                    audioItem.album != null &&
                        audioItem.album.length() > 0;
                boolean includeYear =
                    audioItem.year != null &&
                        audioItem.year.length() > 0;
                if (includeArtist || includeAlbum || includeYear) {
                    // Title (artist, album, year)
                    trackName += " (";
                    if (includeArtist) {
                        trackName += audioItem.artist;
                        if (includeAlbum) {
                            trackName += ", " + audioItem.album;
                        }
                        if (includeYear) {
                            trackName += ", " + audioItem.year;
                        }
                    } else if (includeAlbum) {
                        trackName += audioItem.album;
                        if (includeYear) {
                            trackName += ", " + audioItem.year;
                        }
                    } else if (includeYear) {
                        trackName += audioItem.year;
                    }
                    trackName += ")";
                }

                // trackName is non-empty on this branch, so a shareable URI always follows a
                // space.
                if (audioItem.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }

                trackTitle = trackName;
            } else {
                // For an untitled item, the bare URI becomes the title text; a null or empty URI
                // becomes "" and yields no share text.
                trackTitle = audioItem.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle).toString() : "";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int id) {
        int strId = 0;
        switch (id) {
            case RingtoneManager.TYPE_RINGTONE: strId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: strId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: strId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + id);
        }
        return getString(strId);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is updated and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Order: the saved PLAYLIST_MODE name, then the current playlist's mode, then the service's
     * mode, then SEQUENTIAL. The saved name goes through ShuffleMode.valueOf, so it must be a
     * constant name of the kind setPlaylistMode writes.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null
                ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Returns the saved REPEAT_MODE name, or OFF when none is saved; unlike shuffle, there is no
     * fallback to the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be the same
     * object, and then persists the name; commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service applies the repeat mode through its own setter, while the local playlist field
     * is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so this reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by its button argument;
     * the cancel listener covers dismissal by cancelling, such as with the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the group and the position first, so onActivityResult can resume after the settings
     * screen. OK opens the system write-settings page for this package with request code 50, and
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type,
                int position) {
        ringtoneRequestCode = type;
        ringtoneTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent,
                            50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        ringtoneRequestCode = -1;
                        ringtoneTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ringtoneRequestCode = -1;
                ringtoneTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * Second gate: the storage write permission. The request code equals the group (1 to 3) so
     * onRequestPermissionsResult can map the answer back; when permission is already granted, this
     * goes straight to setRingtone with the matching RingtoneManager type and then clears the
     * pending request.
     */
    private void setRingtoneWithPermission(int type, int position) {
        ringtoneRequestCode = type;
        ringtoneTrackIndex = position;
        int writeExternalStoragePermStatus =
            ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermStatus != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If a rationale is due, the user first sees an explanation and OK triggers the system
            // request; otherwise the system request is made at once.
            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio97578.this,
                                        new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, ringtoneRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                ringtoneRequestCode = -1;
                                ringtoneTrackIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneRequestCode = -1;
                        ringtoneTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, type);

            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            ringtoneRequestCode = -1;
            ringtoneTrackIndex = -1;
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE means there is
     * none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for ringtones only, a telephony device. Passing all checks starts
     * SetRingtoneService with the item, the playlist folder and the type, while each failed check
     * shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item =
                    playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        ringtoneIntent.putExtra(
                                "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes 1 to 3 are the groups that setRingtoneWithPermission used, and an empty grant array
     * counts as a refusal. The pending request is cleared for every code, including the ones
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        ringtoneRequestCode = -1;
        ringtoneTrackIndex = -1;
    }

    /**
     * Expansion: a configured playlist, built without addTracks, goes to the manager through its
     * static setter. The intent names the resource arrays to expand from and the file to save to,
     * and asks for a save after expanding. The spinner stays until the result broadcast arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97578_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97578/radio_playlist_468639_504518_97578";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97578_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio97578_track_files);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio97578_track_titles);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio97578_track_descriptions);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio97578_track_types);
        playlistIntent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97578_playlist.json");
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity
     * preferences that saveListState uses.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and otherwise repoints it, then scrolls to the saved row.
     * With both a playlist and a service, it also serves pending autoplay as onServiceConnected
     * does: an explicit track first, then track 0, each only on a stopped service or one paused on
     * another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97578);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                // Example: AutoPlayTrack 2 on a stopped service plays track 2; both autoplay
                // requests are then cleared, so a later refresh plays nothing.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean playlistMatches =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * outcome comes back as a manager broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.action.LOAD",
                null, this, Radio97578_PlaylistManager.class);

        loadIntent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97578_playlist.json");

        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    // Brings the service's copy of the playlist in line with the given one, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds an object other than the activity's playlist: if its
                // identity differs, the method returns and the service keeps its playlist; if its
                // identity matches, its current track is carried into the new playlist.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing; otherwise that item is looked up in the new playlist, first as an
                    // item and then by URI. Example: if item 4 of the service's list is not the
                    // one playing and the playing item sits at 6 in the new list, index 6 is set;
                    // an invalid index is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem selected = audioService.getCurrentItem();
                        if (selected != null) {
                            index = newPlaylist.indexOf(selected);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(selected.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state and then replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the service holds a playlist with the same identity as this one; false when
     * there is no service or no playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null &&
                playlist != null)
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Scrolls to the row that saveListState stored, or to row 0 when none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            // scroll to item
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus player state and current
     * track. restoreListIndex scrolls back to that row. These go to the activity's own
     * preferences, not to the file from getAudioPreferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // get first visible item and save it
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before it returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * When the refresh item exists, the spinner layout replaces its icon; without it, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                null);
        }
        refreshInProgress = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is fetched only when the title
     * view reference was cleared, as after onStop or playTrack, and the once-a-second progress
     * loop is restarted after removeCallbacks so that only one tick is queued.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                    setTimeText(TimeFormatter.format(currentPosition));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() &&
                        timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000 /* delayMillis */);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause while this playlist is playing, and play
        // otherwise.
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local index first. Then, if both the adapter row and the service exist, it pushes
     * the playlist and starts the service with PLAY for that row, which keeps the service running
     * beyond the binding; if not bound, the same intent is used to bind. Clearing trackTitleView
     * makes updatePlaybackUi fetch the title again.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            audioIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
            startService(audioIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection,
                        BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position. Each entry uses the position as its item id so
        // onContextItemSelected can read it back, and the ringtone entry also requires telephony.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6,
                position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1,
                position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2,
                position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3,
                position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(
                4,
                position,
                0,
                R.string.audio_context_menu_share);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this playlist, so playback started
            // elsewhere does not change these controls.
            if (isPlayingPlaylist() == false)
                return;

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                String playbackStateString = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        playbackStateString);
                switch (state) {
                    // Preparing shows the pause button, stops the blinking and zeroes the
                    // progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Stopped finds the seek bar again if onStop cleared it, zeroes the
                        // progress, shows the play button, and clears any title other than
                        // no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }

                // The list is redrawn after every state change so its rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text becomes
                // an empty title unless no_track is already shown. Example: stopped, title "Song",
                // new text "Next" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reacts to the playlist manager: loaded and expanded playlists replace the current one,
     * NOT_LOADED triggers an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist changes: it is true when the service has no
                // playlist or one with the same identity, and it lets the new playlist be pushed
                // to the service afterwards.
                boolean isNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio97578_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat comes from getRepeatMode and shuffle from getPlaylistMode, whatever
                    // the loaded data held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first keeps the service's current track; the adapter then shows the
                    // new playlist and may serve pending autoplay.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio97578_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // A loaded playlist is saved straight back, with the current modes applied.
                    savePlaylist();

                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // As on connect, a service paused on this playlist restarts the blinking time
                    // display.
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant, and only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache record of each playlist item with the files on disk and with what the
     * service is playing. The activity field must be set before execute, and a true result redraws
     * the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97578 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean unused = (Boolean)result;

            if (!isCancelled() && unused) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            // There is nothing to do without a playlist or a bound cache service, so it reports no
            // change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return modified;
            }

            // Network policy flags: whether caching is allowed, and whether downloads may start
            // now.
            boolean useCache = NetworkState.isCachingAllowed();
            boolean activeNetwork = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean playingPlaylist =
                    activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem nowPlayingItem =
                    playingPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                String oldUri;
                boolean currentItem;
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        oldUri = audioItem.uri;
                        currentItem =
                            audioItem.isSameTrack(nowPlayingItem);

                        // File check: a completed record whose file is missing or unnamed, or
                        // whose caching is not allowed, is marked incomplete. A DOWNLOADED but
                        // incomplete record becomes completed if its file exists and otherwise
                        // resets to NONE. Example: a completed record for x.dat with no such file
                        // becomes incomplete, and the list is redrawn.
                        if (activity.audioCacheService.isItemAvailable(oldUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(oldUri);
                            if (cacheItem.completed) {
                                if (!useCache ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName))).exists()) {
                                    activity.audioCacheService.setItemCompleted(oldUri, false);
                                    modified = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService
                                                    .getItemPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemCompleted(oldUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(oldUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when the network allows, and PLAYING
                            // or STREAMING records that are not the service's current track on
                            // this playlist become STOPPED.
                            if (activeNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    if (!(audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    !(currentItem && playingPlaylist)) {
                                activity.audioCacheService.setItemState(oldUri,
                                    CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. This runs even for items with no
                        // cache record.
                        if (currentItem && playingPlaylist) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(oldUri,
                                        CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(oldUri,
                                        CacheItem.CacheState.PLAYING);
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(oldUri,
                                    CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                String oldUri;
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        oldUri = audioItem.uri;
                        if (activity.audioCacheService.isItemAvailable(oldUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(oldUri);
                            if (cacheItem.completed) {
                                if (!useCache ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName))).exists()) {
                                    activity.audioCacheService.setItemCompleted(oldUri, false);
                                    modified = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService
                                                    .getItemPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemCompleted(oldUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(oldUri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
