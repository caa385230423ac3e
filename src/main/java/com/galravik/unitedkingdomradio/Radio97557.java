/*
 * Shows one radio station's playlist in a RecyclerView, with play, pause and stop controls that
 * send intents to a bound AudioService. The playlist is either built straight from resource arrays
 * or, when expandable, loaded and expanded by the Radio97557_PlaylistManager service, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * broadcasts reach the activity only between those two calls. Autoplay requests wait until both
 * the playlist and the service connection exist. A row's context menu leads to a two-step track
 * info dialog, to sound setting through SetRingtoneService after permission checks, to sharing,
 * and to cache download actions.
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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for clicks on its own control buttons and, through the adapter's two
 * listener interfaces, for row taps and row context menus. A row position is used as the playlist
 * index throughout.
 */
public class Radio97557 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * One checker instance is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG_ID and filled in onPrepareDialog from the
     * trackInfo* fields below. Those fields survive recreation through the saved bundle, so a
     * dialog shown before a rotation can be filled again afterwards.
     */
    private View trackInfoView;
    /**
     * Set true by showTrackInfo just before the dialog opens, and reset by the dialog's OK button
     * or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's description. It is read from the live view in
     * onSaveInstanceState and applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null between the start of a lookup in
     * onPrepareDialog and showTrackInfo, an error, or a cancel. It is saved under
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;

    /**
     * Dialog ids for the managed showDialog and onCreateDialog calls. The AUTO id is an
     * indeterminate progress dialog that starts the lookup; the other id is the finished info
     * dialog that replaces it.
     */
    private static final int TRACK_INFO_DIALOG_ID   = 2;
    private static final int TRACK_INFO_AUTO_ID     = 3;

    /**
     * Request types for sound setting. They also serve as permission request codes in
     * requestPermissions, so onRequestPermissionsResult can switch on them directly.
     */
    private static final int SET_RINGTONE_REQUEST       = 1;
    private static final int SET_NOTIFICATION_REQUEST   = 2;
    private static final int SET_ALARM_REQUEST          = 3;

    /**
     * Request code for the system write-settings screen. It comes back through onActivityResult,
     * separate from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Remember which sound request and which track are waiting on a permission dialog or the
     * settings screen. A value of -1 means that nothing is pending, and every outcome resets both
     * fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultId. The share actions use it to
     * name the station when no track text is available.
     */
    int themeIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;


    /**
     * The activity's playlist. It can be swapped for the service's own instance when both describe
     * the same playlist, so that index and state changes are shared.
     */
    private Playlist playlist;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved under
     * "StatusText" and shown again in onCreate.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    /**
     * Keeps this initial value when no toolbar theme attribute resolves in applyToolbarColors.
     * Otherwise it is replaced before the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady gets a value other than -1. It is then used as the
     * background of the music controls.
     */
    private int swatchColor;

    /**
     * The receivers below are registered with the local broadcast manager, so they get only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart checks both flags so a second bind is not started while one is in flight,
     * and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference comes from the binder's serviceRef. The following steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The service may already be playing this playlist, for example after a rotation, so
            // the title, time and buttons are brought up to date at once.
            updateNowPlayingUi();

            // A paused service resumes the blinking time display that marks the paused state.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no playlist yet, so it is given this one without autoplay and
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Both sides now use the service's instance, so its current index and playback
                    // state are the ones this screen displays and changes.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // the adapter currently has a copy of the old playlist instance, so update this, too
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Autoplay waits for the connection. An explicit AutoPlayTrack index wins over
                // autoPlayOnStart. Both are cleared so a later reconnect does not start playback
                // again. As in refreshPlaylistView, autoplay only starts when the service is
                // stopped, or paused on a different playlist.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                // Example: an intent with AutoPlayTrack 2 while the service is stopped calls
                // playTrackAt(2). A value of -1 falls through to autoPlayOnStart, which plays
                // index 0 under the same condition.
                if (autoPlayTrack >= 0) {

                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheHandle cacheHolder;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file as active, then calls mergeAndDeleteCache with this
            // activity's own cache file name.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97557_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheHolder is dropped together with the connection. audioCacheService keeps its
            // reference, and callers test it for null rather than cacheBound.
            cacheHolder = null;
        }
    };

    private boolean autoPlayOnStart;    // if true, plays the first item when started without restoring state
    private boolean configChanging;     // set while the configuration is changing

    private boolean ringtoneAllowed         = false;
    private boolean notificationAllowed     = false;
    private boolean alarmAllowed            = false;
    private boolean shareAllowed            = true;
    private boolean shareMenuShown          = true;

    private boolean refreshInProgress;      // start the refresh progress once the menu item is ready
    private boolean needsRefresh;           // whether the refresh action is shown

    private boolean playlistExpandable;     // is there something that can be expanded into a playlist

    private MenuItem refreshItem;           // the refresh action menu item

    /**
     * Starts false, so the first tick hides the time text and the next one shows it again. The
     * text keeps alternating until blinkTimer.stop is called.
     */
    private boolean titleBlinkOn = false;   // is the blinking time text currently shown?
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Every tick flips visibility, so stopping the timer can leave the text hidden. Each
            // caller that stops the timer therefore sets VISIBLE itself.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second. Each run posts itself again only while the
     * service reports isPlaying, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means that the service has no position, and the text shows
                    // "0:00" instead of a formatted time.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * The value -1 means that no autoplay request is waiting.
     */
    private int autoPlayTrack = -1;      // request that the specified track index be played automatically after loading
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97557_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared ParentChecker with the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Views are looked up first, so that restoring the saved status text can find the title view.
     * The playlist source is then chosen from three cases, and the toolbar colours are applied
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97557_activity_title);

        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View stubbed = stub.inflate();

            if (stubbed == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the inflated controls stay null and get no listener, and onClick
        // then never sees their ids.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler. Later code calls playlistView without a null
        // check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = StationNames.getDefaultId(this);

        boolean restoredTrackInfo = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo)
                restoredTrackInfo = true;

            // Restoring the last failed stream uri keeps a rotation from fetching that uri again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoredTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores statusText again and shows it if the title view exists.
            if(statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation. A recreated activity
            // gets -1, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // assume we only want to autoplay on start if not started from saved state (e.g., on rotate event)
        // or from a notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // The manager is already loading or expanding, so no new request is sent. Its broadcast
        // will deliver the playlist, and only the flags and the refresh spinner are set up here.
        if (Radio97557_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The flags are worked out again only on a fresh start. A restored state already
                // brought them back from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97557_track_types, R.array.Radio97557_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio97557_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio97557_track_types, R.array.Radio97557_track_files)) {

            needsRefresh = true;
            // The stored JSON is accepted if it is at most 24 * 60 * 60 * 1000 = 86,400,000 ms
            // old. When the track info dialog is showing or being restored, the limit passed is 0
            // instead.
            loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0 : 24 * 60 * 60 * 1000);
        } else {

            // A playlist that cannot be expanded is built at once from the four resource arrays,
            // and no manager service is involved.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio97557/radio_playlist_468639_504518_97557";

            Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio97557_track_files,
                    R.array.Radio97557_track_titles, R.array.Radio97557_track_descriptions,
                    R.array.Radio97557_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            // At this point playlist and audioService are both null, so the shuffle mode is the
            // stored preference, or SEQUENTIAL when none is stored.
            expander.shuffleMode = getPlaybackOrder();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();

            playlist = expander.build();
            // No service is connected yet, so this only creates the adapter and scrolls. Any
            // autoplay waits for onServiceConnected.
            refreshPlaylistView();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create the ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors derive the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    private static String getEventPrefix() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch colour of -1 means that none is available, and the controls keep their current
        // background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * With -1, the primary colour becomes the toolbar theme's text colour. Otherwise the given
     * toolbar colour is used. The tint is the theme's accent colour, falling back to the primary
     * colour. Play, pause and stop icons and both texts get the primary colour through an SRC_IN
     * filter, which keeps each icon's shape and replaces its colour.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                toolbarColor = this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            this.primaryColor = toolbarColor;

        this.tintColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to read the stored JSON playlist, limited by the maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and a failed
     * load leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.action.LOAD",
                null, this, Radio97557_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97557_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Registers a playlist that has its path and modes set but no tracks added here as the
     * manager's current playlist. The manager is then started with the four resource array ids and
     * told to save after expanding. The refresh spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The application context is used, so the request is not tied to this activity instance.
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97557_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97557/radio_playlist_468639_504518_97557";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The manager reads this static current playlist when it handles the EXPAND action, so it
        // has to be set before startService.
        Radio97557_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97557_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97557_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97557_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97557_track_types);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97557_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Points the adapter at the current playlist, restores the scroll position, and runs any
     * waiting autoplay once both the playlist and the service exist. Autoplay starts only when the
     * service is stopped, or is paused on a different playlist, and both autoplay requests are
     * used up afterwards.
     */
    private void refreshPlaylistView() {
        if(playlistView == null)
            return;

        // create a new adapter the first time
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio97557));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes back after every playlist change, so reloading does not jump
        // back to the top.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With no autoplay request there is nothing to use up, so the flag is left as it
                // is.
                return;
            }

            // make sure we only use autoPlayOnStart once
            autoPlayOnStart = false;
        }
    }


    /**
     * Preference keys in the shared audio preferences file. Values are stored as enum constant
     * names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * A fixed file name shared under this key.
     */
    private SharedPreferences getAudioPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app. The shuffle and repeat keys both
        // live here.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Without one, the mode comes from the local playlist, then from the
     * service, then SEQUENTIAL. valueOf throws if the stored name no longer matches a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        final SharedPreferences prefs = getAudioPreferences();
        final String storedOrder = prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null;
        Playlist.ShuffleMode playbackOrder = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;

        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.shuffleMode;
            else if (audioService != null)
                playbackOrder = audioService.getShuffleMode();
            else
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackOrder;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list to it.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void savePlaylistState() {
        if(layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example with an empty list,
            // is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning, so the values are on disk
                    // before the activity moves on.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist considers equal to this one,
     * whether or not it is currently playing.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isPlaying = true;
        }

        return isPlaying;
    }

    /**
     * Reads the player type, binds the audio service if it is neither bound nor binding, registers
     * the three receivers that onStop removes, and refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            // tell the audio service the player type we're going to use
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives in
            // audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // register to receive broadcasts
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updateNowPlayingUi();
    }

    /**
     * Before API 23 there is no separate write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or at
     * 0 when there is no playlist. Pause and stop just send the service's matching action, and all
     * three do nothing until the service is connected.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            final int id = v.getId();

            if(id == R.id.play) {
                if(audioService != null) {

                    // The service gets this playlist before the play intent, so the track index in
                    // the intent refers to this list.
                    audioService.setPlaylist(this.playlist);

                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // start the player at the current track
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                // When the service holds this playlist, stepping is left to the service. Otherwise
                // only the local selection moves, and the list is redrawn.
                if(isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any order other than SEQUENTIAL counts as
                // shuffling and switches back to SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist it starts
                // from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The local playlist and the service's playlist may be different objects, so both are updated.
     * The mode is then stored so later loads and expansions pick it up. An empty or null toast
     * text shows nothing.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on the service and on the local playlist, then stores it under REPEAT_MODE,
     * which getRepeatMode reads for every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The pause button shows only when playback is on and the service holds this playlist. In
     * every other case the play button shows instead. Buttons are looked up again if they are
     * missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A null manager
     * counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The menu item id carries the row position and the group id selects the action. The groups
     * match those added in onCreateItemContextMenu, plus the cache and playback groups 11 to 19.
     * An item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id != -1) {
            final int menuId = item.getGroupId();

            if (menuId == 6) {  // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {

                        pendingTrackItem = audioItem;
                        // The progress dialog starts the info lookup for pendingTrackItem in
                        // onPrepareDialog.
                        showDialog(TRACK_INFO_AUTO_ID);
                    }
                }
            }
            else if(menuId == 1) {  // ringtone item
                // Each sound action first needs write-settings access. Without it,
                // requestWriteSettings stores the request and asks the user, and onActivityResult
                // resumes it.
                if(ringtoneAllowed) {
                    if (canWriteSettings())
                        requestSetSound(SET_RINGTONE_REQUEST, id);
                    else
                        requestWriteSettings(SET_RINGTONE_REQUEST, id);
                }
            }
            else if(menuId == 2) {  // notification sound item
                if(notificationAllowed) {
                    if (canWriteSettings())
                        requestSetSound(SET_NOTIFICATION_REQUEST, id);
                    else
                        requestWriteSettings(SET_NOTIFICATION_REQUEST, id);
                }
            }
            else if(menuId == 3) {  // alarm item
                if(alarmAllowed) {
                    if (canWriteSettings())
                        requestSetSound(SET_ALARM_REQUEST, id);
                    else
                        requestWriteSettings(SET_ALARM_REQUEST, id);
                }
            }
            else if(menuId == 4) {  // share item
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if(trackItem != null) {
                            // An item with neither a title nor a uri gives an empty label, and the
                            // station name is used instead.
                            String trackName = formatTrackLabel(trackItem);

                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, StationNames.getName(Radio97557.this, themeIndex));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
            }
            else if(menuId == 11) {  // download and autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent intent;
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Intents that differ only in extras would otherwise match the same
                            // PendingIntent and replace each other's extras.
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;

                            // The PLAY intent that runs when the download finishes. It carries the
                            // track index, the playlist id, the manager's action prefix and the
                            // title, so the service can find the track even if this activity is
                            // gone.
                            Intent autoPlayIntent = new Intent(
                                    "com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);

                            autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                                autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist.id);

                            autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97557_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackTitle);

                            // add a playlist load intent
                            Intent loadIntent = Radio97557_PlaylistManager.createLoadIntent(this, "Radio97557_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);

                            autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    pendingIntentId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request is sent as a DOWNLOAD action to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri,
                                            false, true, autoPlayPendingIntent);
                                }
                                else {
                                    intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else if(menuId == 12) {  // download file only
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent intent;
                            // download
                            if (audioCacheService != null) {
                                // Queues a download with no autoplay intent. Live streams and
                                // items that are not downloadable are ignored.
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
            }
            else if(menuId == 13) {  // cancel download
                // Cancelling needs the bound cache service. Without it, nothing happens.
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            else if(menuId == 14 || menuId == 15) {  // play item
                playTrackAt(id);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
            else if(menuId == 16) { // pause item
                // The service pauses only if this row is its current track in this playlist. Other
                // rows leave playback alone.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if (isCurrentPlaylist)
                        isCurrentTrack = playlist.isCurrentIndex(id);

                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            else if(menuId == 17) { // stop item
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if (isCurrentPlaylist)
                        isCurrentTrack = playlist.isCurrentIndex(id);

                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            else if(menuId == 18) { // reset item
                // For the current track, playback is reset and the cached progress set to 0. For
                // any other row, only the cached progress is reset, and only when the cache
                // service is bound. The list is redrawn if anything changed.
                boolean doUpdate = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if (isCurrentPlaylist)
                        isCurrentTrack = playlist.isCurrentIndex(id);

                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);

                        doUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

            }
            else if(menuId == 19) { // delete file
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        Intent intent;
                        // Deletes through the bound cache service, or otherwise sends a DELETE
                        // action to AudioCacheService.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
            }
            else {
                return super.onContextItemSelected(item);
            }
        }
        else  {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a guard such as a null playlist skipped the
        // action.
        return true;
    }

    /**
     * Marks the index as current, gives the playlist to the service and starts it at that index.
     * The service is bound again if needed. Without an adapter item at that index or a connected
     * service, only the local index changes.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(this.playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());

            // start at the selected track
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes updateNowPlayingUi fetch the title view again and set
            // the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent. When the connection arrives,
                // onServiceConnected refreshes the display.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {

                updateNowPlayingUi();
            }
        }
    }

    /**
     * Runs only when the service holds this playlist. It sets the title when the cached title view
     * is null, shows the position, restarts the one-second poll while playing, and updates the
     * play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if(audioService != null) {
            if(isPlayingPlaylist() == true) {
                if(audioService.hasCurrentTrack()) {
                    // setTrackTitle caches the view, so the title is set again only after onStop
                    // or playTrackAt clears trackTitleView.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Removing the runnable first keeps two polling chains from running at
                        // once.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Checks mounted external storage, the playlist and a valid index, and rejects live streams. A
     * ringtone also needs telephony. Notification and alarm sounds are allowed on devices without
     * it. The item, playlist folder and RingtoneManager type then go to SetRingtoneService.
     */
    private void setSoundFromItem(int id, int ringtoneType) {
        // get the selected track
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream())
                        Toast.makeText(Radio97557.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else {

                        if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                        else
                            Toast.makeText(Radio97557.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio97557.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package, and its result returns to onActivityResult with code 50. Cancel, any other button,
     * or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(int requestType, int id) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = id;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Stores the request, then checks storage permission. If it is missing, a rationale dialog or
     * a direct request asks for it, with the request type as the code, and the result continues in
     * onRequestPermissionsResult. If it is granted, the sound is set at once and the pending
     * request is cleared.
     */
    private void requestSetSound(final int requestType, int id) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = id;

        // check if we do not have permission
        if(ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is read when the button is pressed,
                                        // so it still holds the type stored above.
                                        ActivityCompat.requestPermissions(Radio97557.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch(requestType) {
                case SET_RINGTONE_REQUEST:
                    setSoundFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST:
                    setSoundFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST:
                    setSoundFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The pending track index chosen before the permission prompt is used when permission is
     * granted. Both pending fields are cleared afterwards in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String permissions[],
                                           int[] grantResults) {
        switch (requestType) {
            case SET_RINGTONE_REQUEST:
                // An empty result array, which can happen when the request is interrupted, counts
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case SET_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case SET_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a missing adapter position, are ignored.
        if(position < 0)
            return;

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries for valid positions only. The group id is the action that onContextItemSelected
     * dispatches on, and the item id is the row position. With the flags as initialised, only
     * track info and share are added, and a ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            boolean hasTrackInfo = false;
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                hasTrackInfo = true;
            }

            if (!hasTrackInfo)
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Uri of the last stream whose status lookup failed with a request or not-a-status-page error.
     * hasNewHtml compares against it so that the uri is not fetched again. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and the
     * service's playback state, off the main thread. It returns whether anything changed, and the
     * list is redrawn after it finishes. owner has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio97557 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = owner.playlist;
            boolean changed = false;

            if (playlist != null && owner.audioCacheService != null) {
                // A completed item stays completed only when the network is connected and its
                // cached file exists, and a finished download is confirmed under the same test.
                boolean networkAllowed = NetworkState.isConnected();
                boolean queueDownloads = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as the current
                    // item, so no track here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    // isCancelled is checked on each pass, so cancel(true) from onStop stops the
                    // loop between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            final String url = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (owner.audioCacheService.isItemAvailable(url)) {
                                // check what the cache thinks the item's state is
                                CacheItem cachedItem = owner.audioCacheService.getItem(url);

                                // Example: a completed item whose file was deleted is marked
                                // incomplete, and changed becomes true.
                                if (cachedItem.completed) {
                                    if (!(networkAllowed && owner.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cachedItem.fileName)).exists())) {

                                        owner.audioCacheService.setItemCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAllowed && owner.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cachedItem.fileName)).exists())
                                        owner.audioCacheService.setItemCompleted(url, true);
                                    else
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // The state is read from the snapshot taken before the updates
                                // above.
                                CacheItem.CacheState state = cachedItem.state;
                                // Queued downloads are requested again only when the network state
                                // allows downloading, and only for downloadable items that are not
                                // live streams.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            owner.audioCacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                    // check if any items are playing or streaming, but not the current track,
                                    // then set their state to STOPPED
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(isCurrentPlaylist && isCurrentItem)) {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // if this is the current item, make sure the state is not stopped
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current track's cache state follows the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves it unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // no service: don't play or stream, just check if cached files still exist
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (owner.audioCacheService.isItemAvailable(url)) {
                                // check what the cache thinks the item's state is
                                CacheItem cachedItem = owner.audioCacheService.getItem(url);

                                // A completed item with its file present is skipped.
                                if (cachedItem.completed) {
                                    if (networkAllowed && owner.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cachedItem.fileName)).exists())
                                        continue;

                                    owner.audioCacheService.setItemCompleted(url, false);
                                    changed = true;
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAllowed && owner.audioCacheService != null
                                            && cachedItem.fileName != null && cachedItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cachedItem.fileName)).exists())
                                        owner.audioCacheService.setItemCompleted(url, true);
                                    else
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                    final AudioCacheService cachService = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * The adapter is refreshed only when the task finished without cancellation and reported a
         * change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {

                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Example: title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)", with a web
     * uri appended after a space. Without a title the uri alone is used. A non-empty result is
     * wrapped in listening_to; an item with neither title nor uri gives an empty string.
     */
    private String formatTrackLabel(AudioItem trackItem) {
        String trackName = "";
        if(trackItem != null) {
            if(trackItem.title != null && trackItem.title.length() > 0) {
                trackName = trackItem.title;

                boolean hasAlbum = trackItem.album != null && trackItem.album.length() > 0;
                boolean hasArtist = trackItem.artist != null && trackItem.artist.length() > 0;
                boolean hasYear = trackItem.year != null && trackItem.year.length() > 0;
                // Example: with only a year, title "Intro" and year "1999" give "Intro (1999)".
                // Album, artist and year appear in that order, separated by commas.
                if(hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if(hasAlbum) {
                        trackName += trackItem.album;
                        if(hasArtist)
                            trackName += ", " + trackItem.artist;
                        if(hasYear)
                            trackName += ", " + trackItem.year;
                    } else if(hasArtist) {
                        trackName += trackItem.artist;
                        if(hasYear)
                            trackName += ", " + trackItem.year;
                    } else if(hasYear)
                        trackName += trackItem.year;

                    trackName += ")";
                }

                // The uri is appended only when the item reports it as shareable.
                if(trackItem.hasShareableUri()) {
                    trackName += " ";
                    trackName += trackItem.uri;
                }
            } else if(trackItem.uri != null && trackItem.uri.length() > 0) {
                trackName = trackItem.uri;
            }
        }

        if (trackName.length() > 0)
            trackName = getString(R.string.listening_to, trackName);

        return trackName;
    }


    /**
     * Saves the scroll position, player state and current index on each pause. configChanging is
     * reset because the retain callback sets it later in the change.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        configChanging = false;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is being recreated for a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the last failed stream uri, the refresh flags and the status
     * text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, because the field holds the
            // value from the last time it was filled.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle",  trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every loaded or expanded playlist gets the stored repeat mode from here, OFF if none.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        final String storedRepeat = prefs != null ? prefs.getString(REPEAT_MODE, null) : null;
        // valueOf throws if the stored name no longer matches a RepeatMode constant.
        return storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

    }

    /**
     * On coming back from a stop, an expandable playlist is refreshed from the manager's state.
     * EXPANDED leads to a new expansion, and SAVED to a load with the 24-hour limit. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus managerStatus = Radio97557_PlaylistManager.getStatus(this);

            if (managerStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (managerStatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    /**
     * Fills the info dialog each time it is shown. Each optional field shows its heading, divider
     * line and text only when the value is non-empty, and hides all three otherwise. For the
     * progress dialog id, it starts the lookup instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == TRACK_INFO_DIALOG_ID) {
            // The dialog can be prepared again after recreation without content to show. In that
            // case it is left as it is.
            if(showingTrackInfo == false || trackInfoView == null)
                return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if(artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if(artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if(albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if(albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if(yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if(yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        } );
                }
            } else {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if(descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == TRACK_INFO_AUTO_ID) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    final String html = item.uri;
                    if (hasNewHtml(html)) {
                        pendingTrackItem = item;

                        StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failing uri (codes -1 and -3) is not fetched again; the error
                                // toast replaces the progress dialog.
                                if (code == StreamInfoTask.ERROR_REQUEST || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) lastBadHtml = url;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                new Radio97557ToastTask(Radio97557.this).run();
                            }
                        };

                        // trackInfoTask is kept so that cancelling the progress dialog or
                        // destroying the activity can cancel the task.
                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) trackInfoTask).execute(html);
                    }
                    else {
                        // we've seen this html before, assume it was a bad site
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {

                    pendingTrackItem = item;

                    // The tags (title, artist, album, year) fill the dialog.
                    TrackInfoCallback listener = new Radio97557TrackInfoCallback(this, item);

                    // start a task to get the info
                    if (item.isAsset()) {
                        // get file info from an asset file
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String fileName = item.uri;
                            // Asset names are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                fileName = playlistFolder + "/" + fileName;

                            ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the info dialog opens with only the item's own title and
                            // description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // get file info
                        trackInfoTask = new FileInfoTask(listener);
                        ((FileInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // we didn't get any track info
                if (handler != null) {
                    // No pending item, for example after a recreation that lost it: a toast is
                    // shown and the progress dialog removed. Both are posted so they run after the
                    // current dialog callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.unable_to_get_track_info));

                            removeDialog(TRACK_INFO_AUTO_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Null counts as seen before. Any other uri is new unless it equals the last failed one.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the task state on the calling thread, then posts the dialog work to the main thread.
     * The artist, album and year rows are emptied, so onPrepareDialog hides them, and the status
     * lines go into the trackInfoShoutcast row.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // display the info on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_AUTO_ID);

                    String trackInfoLine = "";
                    // The empty TrackInfo2 is compared by identity. Only real results add a song
                    // title and status lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // Example: item "Station A" with song title "Song B" gives "Station A", a
                        // blank line, then "Song B".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
                        // A non-zero status reads as online. The listener counts and the bitrate
                        // fill the formatted lines.
                        trackInfoLine = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else {

                        trackInfoTitle = item.title;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = trackInfoLine;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * The share item is shown as an action. The refresh item stays only when a refresh is
     * possible, and is kept in refreshItem so the spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            // make sure we have a share menu item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // after an orientation change, we could already have a refresh action shown
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them. Repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch(itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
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

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it when the new playlist arrives.
                savePlaylistState();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // The share text comes from the service's now-playing text, unless it is empty or the
            // "no track" string, plus the current item's uri when it is shareable. With no current
            // track in the service, the local current item is used. The last fallback is the
            // station name.
            case R.id.share:
                String trackName = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackName.length() > 0)
                            trackName += " ";

                        trackName += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        trackName = formatTrackLabel(playlist.getCurrentItem());
                }

                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to, StationNames.getName(Radio97557.this, themeIndex));


                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);

                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    TrackInfoTask trackInfoTask;

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing behind it.
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time view is looked up once and then cached, and the text is dropped if the layout has
     * no such view.
     */
    private void setTimeText(String timeText) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. Only STATE_CHANGED redraws
     * the list afterwards, so rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(isPlayingPlaylist() == false) {
                return;
            }

            // When we receive a broadcast the state has changed
            if("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");

                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // The extra must name an AudioService.PlaybackState constant, because valueOf
                // throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch(playbackState) {
                    case Preparing:
                        // Preparing shows the new title, the pause button and a zeroed, steady
                        // time display.
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);

                        }
                        break;

                    // Paused swaps to the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.start();

                        break;

                    case Stopped:
                        // Stopped zeroes the seek bar and time and stops the blinking. It clears
                        // the title unless it is the "no track" text.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                }

                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra is read as 0, which shows "0:00".
                    final int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows the "no track" string. A new text while the service
                // is stopped and a real title is shown blanks the title instead.
                final boolean noTrack = nowPlayingText == null || nowPlayingText.length() == 0;
                final boolean trackWasNull = statusText == null;
                final boolean hasTrackName = !noTrack && !trackWasNull && !statusText.equals(getString(R.string.no_track));

                if (noTrack)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && hasTrackName)
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);

                // The list is not redrawn for title changes.
                return;
            }
            else if("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                // An error message replaces the title. A broadcast with no message leaves the
                // title as it is.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            final String action = intent.getAction();

            if("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Answers the playlist manager. LOADED and EXPANDED adopt the manager's playlist with the
     * stored repeat and shuffle modes. NOT_LOADED starts an expansion, and ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service against the old
                // playlist. A service with no playlist also counts as current.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio97557_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylistState(playlist);

                    // The list is redrawn, which can also run a waiting autoplay. The loaded
                    // playlist is then saved back through the manager.
                    refreshPlaylistView();
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Pausing while a load arrives keeps the blinking time display that marks the
                    // paused state.
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // couldn't load playlist, so expand it
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as LOADED, without a save step, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio97557_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylistState(playlist);

                    refreshPlaylistView();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to return.
                hideRefreshAction();
            }
            else if("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING has a
                    // handler.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // carries the service's current track and playback state over to a newly loaded playlist
    private void applyServicePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // make sure the correct item is current
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its item there differs from the playing
                    // item. The playing item is then looked up in the new playlist, by item first
                    // and then by uri, and found at 6, so index 6 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found, -1, leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager saves its static current playlist, so that is set to this playlist before the
     * SAVE action starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.action.SAVE",
                null, this, Radio97557_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97557_playlist.json");

        Radio97557_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. Then it cancels
     * the cache sync, unbinds, removes the receivers registered in onStart, stops the position
     * poll and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97557_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight is unbound here too, and onStart binds again on the next start.
        if(serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = serviceBinding = false;

        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The position poll stops here; onStart starts it again.
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        // Clearing these makes the next updateNowPlayingUi look the views up again and set the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden because the menu may be rebuilt before the next expansion reports.
        hideRefreshAction();

    }

    /**
     * The info task is cancelled, the blink timer stopped and the service reference dropped.
     * Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        // Dropping the reference stops later callbacks from reaching a service this destroyed
        // activity no longer uses.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id until removeDialog, and onPrepareDialog runs
        // before each show.
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info);

                builder.setView(trackInfoView);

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

                return builder.create();


            case TRACK_INFO_AUTO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears its state.
                // With no task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_AUTO_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the write-settings screen is handled here. When access was granted, the stored sound
     * request goes back through requestSetSound, which then checks storage permission. Otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean hasPermission = false;
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                hasPermission = canWriteSettings();
                if (hasPermission) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                        requestSetSound(pendingRequestType, pendingTrackIndex);
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the menu has not been created yet, the spinner request is remembered in
     * refreshInProgress, and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * The request flag is cleared even when there is no menu item to update.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            refreshItem.setActionView(null);

        refreshInProgress = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog d = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        d.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
