/*
 * Shows a radio playlist in a RecyclerView with a controls banner, and drives playback through a
 * bound AudioService so that the list, the banner and the service stay in step. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by the
 * Radio97587_PlaylistManager service. That service's replies arrive as local broadcasts, which
 * replace the playlist and hand it to the audio service. onStart binds the audio service and
 * registers the receivers, and onStop saves, unbinds and unregisters them; onServiceConnected and
 * refreshPlaylistView each try any pending auto-play, whichever finds both a playlist and a
 * service. State shared across callbacks includes the playlist, the service reference with its
 * bind flags, the pending track-info lookup and the pending ringtone permission request.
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
 * Radio station list with playback controls.
 */
public class Radio97587 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * The prefs file name used for shuffle and repeat modes.
     */
    private static final String AUDIO_ACTIVITY_PREFS_FILE = "com.galravik.unitedkingdomradio.AudioActivity";

	/**
	 * Resolves whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * The app's theme color
     */
    int themeColor = -1;

    /**
     * The request code of the pending ringtone, notification or alarm request.
     */
    private int permissionRequestCode = -1;

    /**
     * The index of the item of the pending ringtone, notification or alarm request.
     */
    private int pendingItemIndex = -1;

	/**
	 * The player type from the preferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
    
    /**
     * Toast displays unobtrusive popup messages. 
     */
    private Toast toast = null;

    /**
     * The color of the player controls.
     */
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * The accent color derived from the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * The background color of the bottom toolbar.
     */
    private int toolbarSwatchColor;

    /**
	 * Current playlist of audio files.
	 */
	private Playlist playlist;
    
	/**
	 * Currently-playing status.
	 */
	private String statusText;
	
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     * bindPending is set when bindService is called from onStart or playTrack, and only onStop
     * clears it. So onStart binds at most once per start/stop cycle, and onStop knows whether an
     * unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. With the values set here, the ringtone, notification and
	 * alarm entries are not offered and sharing is. shareVisible separately controls the share
	 * action in the options menu.
	 */
	private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

	/**
	 * Whether the refresh action is shown
	 */
	private boolean refreshNeeded;
	/**
	 * refreshItem holds the refresh action while onCreateOptionsMenu keeps it, and is null
	 * otherwise. progressRunning records a refresh animation asked for before that item existed,
	 * so onCreateOptionsMenu can start it; it is also saved across rotation.
	 */
	private MenuItem refreshItem;
	private boolean progressRunning;
    /**
     * True when the playlist is managed by Radio97587_PlaylistManager. It makes onStop save the
     * playlist and onRestart reload or re-expand it, and it is saved in the instance state bundle.
     */
    private boolean playlistExpandable;
 
    /**
     * Cleared by onServiceConnected or refreshPlaylistView once one of them has both a playlist
     * and a service reference, whether or not a track actually started.
     */
    private boolean autoPlayOnStart;     // Whether to start playing immediately

    private boolean configChanging;		// True if activity is being rotated, theme changed, etc.

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * The audio service.
	 */
    private AudioService audioService;
    
    /**
     * Receivers for player, ringtone and playlist messages
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

 	/**
 	 * All three receivers are registered and unregistered through this local broadcast manager, so
 	 * they hear only broadcasts sent within the app.
 	 */
 	private LocalBroadcastManager broadcastManager;

    /**
     * Callback for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and serviceRef.get() may yield null; that is
            // why the steps below check audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Broadcasts sent while the activity was unbound were missed, so the banner is first
            // brought up to date from the service's current state.
            updatePlaybackUi();
            
	        // onStop stops the blinking time display, so blinking restarts here when the
	        // reconnected service is paused on this activity's playlist.
	        if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
	        	startBlinking();
	        }

            if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            
	            // A non-empty service playlist that matches this one replaces the local playlist,
	            // and the adapter is pointed at it. A non-matching one is left in the service
	            // untouched. A null or empty service playlist is replaced with the local one.
	            if (servicePlaylist != null && servicePlaylist.size() != 0) {
	                if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlists match
	                    playlist = servicePlaylist;
	                    // The value 3 is the player type this activity sets on the service
	                    // wherever it hands over the playlist. It is also sent as the PLAYER_TYPE
	                    // extra in onStart, onClick and the download-and-play menu action.
	                    audioService.playerType = 3;
	                    audioService.setAutoPlay(false);
	
	                    // Update adapter to reference new playlist
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.setPlaylist(servicePlaylist);
	                    }
	                }
	            }
	            else {
                    // no playlist provided so set from current context
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	            }

	            // canStart is true when the service is stopped, or paused on a different playlist,
	            // since && binds tighter than ||. Example: a service paused on this same playlist
	            // gives false || (true && false) = false, so a track the user paused is not
	            // restarted on rebind.
	            boolean canStart = audioService.isStopped()
	                    || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
	            // An AutoPlayTrack index from the launch intent wins over autoPlayOnStart. Both
	            // flags are cleared even when canStart is false, so the request is not retried on
	            // the next bind after onStop.
	            if (autoPlayTrack >= 0) {
	            	if (canStart) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
	            }
	            // With no specific track requested, a fresh launch starts the first item.
	            if (autoPlayOnStart) {
                    if (canStart) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }       
    };

    /**
     * Called to update playback UI.
     */
    void updatePlaybackUi() {

        // Nothing is updated unless a service reference exists and the service holds this
        // activity's playlist, so another playlist's playback does not drive these controls.
        if (audioService == null) return;
        if (!isPlayingPlaylist()) return;

        // Set initial UI state here in case we missed a broadcast while not bound

        if (audioService.hasCurrentTrack()) {
            // playTrack and onStop null trackTitleView, so the next call here refreshes the title
            // from the service. setTrackTitle then looks the view up and caches it again.
            if (trackTitleView == null)  {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 means the service has none, and the banner shows 0:00 instead.
            int position = audioService.getPosition();

            // Update time indicator in controls banner
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            // Any queued progressUpdater is removed before reposting, so a single one-second
            // update chain runs however often this method is called.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // With no current track the time resets, and the play/pause update below still runs.
            setTimeText("0:00");
        }

        // Update play/pause button state
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
    	// The playlist object travels through the static setCurrentPlaylist, set before
    	// startService, rather than in the intent. The file name matches the one loadPlaylist and
    	// expandPlaylist use.
    	Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.action.SAVE", null,
                this, Radio97587_PlaylistManager.class);

        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97587_playlist.json");
        Radio97587_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread. It moves dialog changes out of background callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    
    /**
     * Blinks the time indicator.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
        	// Each tick flips the time view between visible and invisible. stopBlinking forces it
        	// back to visible, so a stopped blink never leaves the time hidden.
        	if (currentTimeView != null) {
	        	currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
	        	blinkOn = !blinkOn;
        	}
        }
    });
    
    /**
     * Starts false, so the first tick hides the time view; the value carries over between starts
     * and stops of the blinker.
     */
    private boolean blinkOn = false;

    /* 
     * Runnable that implements the periodic update of the progress bar and time 
     */
    private Runnable progressUpdater = new Runnable() 
	    {
	       @Override
	       public final void run()
	       {
	           // Stops quietly once the service reference is gone; otherwise it reads the service
	           // position on each run.
	           if (audioService == null) return;
	
	           if (seekBar != null) {
		           int position = audioService.getPosition();
		      
		           // Update progress bar and text 
		           if (position != -1) {
		        	   seekBar.setProgress(position);
		        	   setTimeText(TimeFormatter.format(position));
		           }
		           else {
		        	   seekBar.setProgress(position);
		        	   setTimeText("0:00");
		           }
		           
		           // Run again in one second, if still playing
		           if (audioService.isPlaying()) {
		               // The chain reposts itself every second while the service reports playing,
		               // and ends by itself when playback pauses or stops. updatePlaybackUi starts
		               // it again.
		               seekBar.postDelayed(this, 1000);
		           }
	           }
	           else {
		           int position = audioService.getPosition();
		           
		           if (position != -1) {
		        	   setTimeText(TimeFormatter.format(position));
		           }
		           else {
		        	   setTimeText("0:00");
		           }
		           
		           // Run again in one second, if still playing
		           if (audioService.isPlaying()) {
		        	   // Without a seek bar, the same one-second chain is posted on the time view.
		        	   currentTimeView.postDelayed(this, 1000);
		           }
	           }
	       }
	    };
    
    // References to controls used so that they can be updated
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * seekBar is assigned only by resetProgress, which runs for a Stopped broadcast, and it is
	 * nulled in onStop. While it is null, the progress code updates the time text alone.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

    /**
     * Contents of the track info dialog, filled by applyTrackInfo and kept in the instance state
     * bundle so the dialog can be rebuilt after rotation. trackInfoScrollY restores its scroll
     * offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * pendingItem is the item whose info is being looked up, and infoTask is the running lookup.
     * Both are cleared when a result or error arrives, when the progress dialog is cancelled, and
     * in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    
    /**
     * The last uri whose stream info could not be loaded.
     */
    volatile String lastBadHtml;

	/**
	 * These codes serve both as keys in handleSaveRequest and as permission request codes;
	 * onRequestPermissionsResult matches them as the literals 1, 2 and 3.
	 */
	private final static int RINGTONE_REQUEST_CODE = 1;
	private final static int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private final static int ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Setup the activity and show the list.
     * @param savedInstanceState
     */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
        
		setToolbarTitle(R.string.Radio97587_activity_title);
		
		// Inflate the Music controls banner
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout. NO_ID lets the inflated root keep its
		// own id, and if inflate returns null the stub is hidden.
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(android.view.View.NO_ID);		
			if (vs.inflate() == null) vs.setVisibility(View.GONE);  
		}
		
		// Capture references to controls
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Find RecyclerView for audio item cards.  This view is defined in audio_main.xml
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the list itself, which lets the RecyclerView skip
        // relayout of its own bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor holds the id returned by StationNames.getDefaultId. It is passed to
        // StationNames.getName when share text falls back to the station name.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

		// Retrieve saved instance values
        boolean loadingPlaylist = false;
        // A non-null bundle means the activity is being recreated, for example after rotation. The
        // keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// loadingPlaylist becomes true when the track info dialog was showing or a lookup was
        	// pending. This makes the playlist load below use a maximum age of 0.
        	loadingPlaylist = showingTrackInfo;
        	// The key LastBad7Html must match the one written by onSaveInstanceState character for
        	// character.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	// Restoring the pending item lets the progress dialog, when it is prepared again,
        	// restart the info lookup that recreation interrupted.
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
        		loadingPlaylist = true;
        	}
        	
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing, because no offset is stored then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);                
        	
            // The last status text is shown at once, rather than waiting for the service to
            // broadcast it again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

        	// progressRunning carries across rotation, so a refresh animation that was running
        	// resumes when the menu is created.
        	progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction"); 
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean auto = false;

        if (startIntent != null) {
	        // The launch intent's AutoPlayTrack index is honoured only on a fresh start. After
	        // recreation it is -1, so rotation does not restart the track.
	        autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
	        // A launch from the notification (fromNotification true) also suppresses the automatic
	        // start computed below.
	        auto = startIntent.getBooleanExtra("fromNotification", false);
        }
        
        // Auto-start playback if first time around. Don't auto-start if resuming after device rotation.
        autoPlayOnStart = savedInstanceState == null && !auto;

		// Load assets list (or saved version) and update adapter

        if (!Radio97587_PlaylistManager.isLoadingOrExpanding(this)) {
        	
            // Runs when the manager is neither loading nor expanding. An expandable playlist is
            // requested from the manager and arrives later through PlaylistManagerReceiver;
            // otherwise it is built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97587_track_types, R.array.Radio97587_track_files);

            if (playlistExpandable) {
        		refreshNeeded = true;

                // 86400000 ms is 24 hours. A maximum age of 0 is passed instead when restoring the
                // info dialog or a pending lookup.
                long maxAge = !showingTrackInfo && !loadingPlaylist ? 86400000L : 0L;
	            loadPlaylist(maxAge);
        	}
	        else {
                // Builds the playlist synchronously from the track file, title, description and
                // type arrays, with the stored shuffle mode and repeat OFF. The owner class name
                // records this activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97587/radio_playlist_468639_504518_97587";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio97587_track_files,
                        R.array.Radio97587_track_titles, R.array.Radio97587_track_descriptions, R.array.Radio97587_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();

	            // audioService is still null in onCreate, so refreshPlaylistView only sets up the
	            // list here, and auto-play waits for onServiceConnected.
	            refreshPlaylistView();
            }            

        }
        else {
        	// A load or expand is already under way, so the activity waits for its broadcast.
        	// Expandability is recomputed only on a fresh start; otherwise the restored flags
        	// stand.
        	if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97587_track_types, R.array.Radio97587_track_files);
        		refreshNeeded = playlistExpandable;
	        }

            // refreshItem does not exist yet, so this only sets progressRunning, and
            // onCreateOptionsMenu starts the animation.
            if (Radio97587_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
            }
        }

        /* Set volume control stream type */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ad layout, as configured
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the control color from the toolbar theme;
        // onToolbarSwatchReady may apply another color later.
        applyToolbarColors(-1);
	}

    /**
     * Gets the shuffle mode for the playlist.
     * @return the ShuffleMode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	// A stored PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's,
    	// then SEQUENTIAL. Stored values come from setPlaylistMode's mode.name(), and valueOf
    	// throws IllegalArgumentException for any string that is not a ShuffleMode name.
    	String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    	Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    	
        if (playlistMode == null) {
        	if (playlist != null) playlistMode = playlist.shuffleMode;
			else if (audioService != null) playlistMode = audioService.getShuffleMode();
			else playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return playlistMode;
	}

    /**
     * Gets the stored repeat mode for the playlist, OFF when none is stored.
     * @return the RepeatMode
     */
    private Playlist.RepeatMode getRepeatMode() {
    	// REPEAT_MODE is written by setRepeatMode with mode.name(). With nothing stored the result
    	// is OFF, and a non-matching string makes valueOf throw.
    	String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
    	return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Index requested by the AutoPlayTrack launch extra, or -1 for none. It is cleared once
	 * onServiceConnected or refreshPlaylistView acts on it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio97587_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	int rotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	* Handler for cache service binding results
	*/ 
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(AUDIO_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallback = null;
        }       
    };

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the audio service's playback state. It returns true when any record changed, so
	 * onPostExecute can redraw the list. The activity field must be set before execute, because
	 * doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio97587 activity;
		
	    @Override protected final Object doInBackground( Object[] ignore )
	    {
	    	boolean changed = false;
	    	
	        // With no playlist or no cache service, the task does nothing and reports no change.
	        if (activity.playlist != null && activity.audioCacheService != null) {
	        	boolean wifi = NetworkState.isCachingAllowed();
	        	boolean connected = NetworkState.isDownloadAllowed();
	        	if (activity.audioService != null) {
		        	// playing means the service holds this playlist. When it does not, an empty
		        	// item stands in for the current one in the comparisons below.
		        	boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		            AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
		            
		        	int count = activity.playlist.size();
		        	// The loop checks isCancelled on each step, so cancel(true) from onStop ends
		        	// it between items.
		        	for (int i = 0; i < count && !isCancelled(); i++) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item == null) continue;
		
		                String itemUri = item.uri;
		                boolean isCurrentItem = item.isSameTrack(current);
		            	
		        		if (activity.audioCacheService.isItemAvailable(itemUri)) { 
		                	CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
		
		                	// A completed record stays completed only while caching is allowed and
		                	// its file exists; otherwise it is marked incomplete.
		                	if (cacheItem.completed) {
		                        if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {
		                    		// Mark as incomplete
		                    		activity.audioCacheService.setItemCompleted(itemUri, false);
		                    		changed = true;
		                    	}
		                	}
		                	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                		// A DOWNLOADED record that is not yet completed becomes completed
		                		// when caching is allowed and the file exists, and drops to NONE
		                		// otherwise. Either way it counts as a change.
		                		if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
		                			activity.audioCacheService.setItemCompleted(itemUri, true);
		                    	}
		                		else {
		                    		activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
		                    	}
	                    		changed = true;
		                	}
		            		
		            		// Request queued downloads when connected, stop items that are no longer playing
		                	CacheItem.CacheState state = cacheItem.state;
		                	// state is the value read before the updates above. Queued items are
		                	// requested again while downloads are allowed, except live streams and
		                	// non-downloadable items. PLAYING or STREAMING records for anything
		                	// but the service's current track on this playlist become STOPPED.
		                	if (connected && state == CacheItem.CacheState.QUEUED) {
			            		if (item.isDownloadable() && !item.type.isLiveStream()) {
			            			activity.audioCacheService.requestDownload(item.uri);
			            		}
		                	}
		                	else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
		                			&& (!playing || !isCurrentItem)) {
		                		activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
		                		changed = true;
		                	}
		                }
		                
		                // Update cache state for current playing item
		                if (playing && isCurrentItem) {
		                	// The service's current item on this playlist gets STREAMING, PLAYING
		                	// or PAUSED from the service state. This happens even when the cache
		                	// has no record for that item.
		                	if (activity.audioService.isPlaying()) { 
		                		activity.audioCacheService.setItemState(itemUri, 
		                			activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		                    	changed = true;
		                    }
		                    else if (activity.audioService.isPaused()) {
		                		activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
		                    	changed = true;
		                    }
		                }
		            }
	        	}
	        	else {
		        	// Without a service reference, only the completed and DOWNLOADED
		        	// reconciliation runs. The continue statements skip records that need no
		        	// change, so those do not set changed.
		        	int count = activity.playlist.size();
		        	for (int i = 0; i < count && !isCancelled(); i++) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item == null) continue;
		
		                String itemUri = item.uri;

		        		if (activity.audioCacheService.isItemAvailable(itemUri)) { 

                			CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
		                	if (cacheItem.completed) {
		                        if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
		                        	continue;
		                        }
	                    		// Mark as incomplete
	                    		activity.audioCacheService.setItemCompleted(itemUri, false);
		                	}
		                	else {
		                		if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
		                			continue;
		                		}
		                		if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
		                			activity.audioCacheService.setItemCompleted(itemUri, true);
		                    	}
		                		else {
		                    		activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
		                    	}
		                	}
	                		changed = true;
		            	}
		            }	
	        	}
	        }
	                
	        return changed;
	    }
	
	    @Override protected final void onCancelled()
	    {
	    }
	
	    @Override protected final void onPostExecute(Object result)
	    {
	        final Boolean changed = (Boolean)result;
	        // The list is redrawn as a whole, and only when the task was not cancelled and
	        // reported a change.
	        if (!isCancelled() && changed && activity.recyclerView != null) {
	            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        	if (adapter != null) adapter.notifyDataSetChanged();
	        }
	    }
	}

    private CacheHandle cacheCallback;

    private CacheSyncTask cacheTask;
    
	/**
	 * AudioCacheService (if any) bound to this activity.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Whether the cache service is bound to this activity.
	 */
	private boolean cacheBound;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Holds the shuffle and repeat modes under a fixed file name, unlike saveListState, which uses
     * the activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row, plus the playlist's playback state name and current
     * index, in the activity's private preferences. restoreScrollPosition reads the row back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible or the list is empty. 0 is
            // stored instead, so the restore scrolls to the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the default 0 scrolls to the top.
            int scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
    }

    /**
     * File to store application audio cache information.
     */
    final String AUDIO_CACHE_FILE_NAME = "Radio97587_cache.dat";

	@Override
	public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
        // onServiceConnected, and bindPending blocks a second bind until onStop resets it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
              
            // Binding does not deliver this intent to onStartCommand; its action and player type
            // extra reach the service through onBind.
            Intent startIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // Register handlers to receive broadcasts about events in audio service
        if (audioReceiver == null) {
	        // Each receiver is created only when none exists, so an onStart without an intervening
	        // onStop cannot register it twice. onStop unregisters each receiver and nulls its
	        // field.
	        IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
	        filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
	        filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
	        filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
	        
	        filter.addCategory("android.intent.category.DEFAULT");
	        
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register handlers to receive broadcasts about events in ringtone service
        if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
	        
	        filter.addCategory("android.intent.category.DEFAULT");
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register handlers to receive broadcasts about events in playlist manager
        if (playlistReceiver == null) {
	        // PlaylistManagerReceiver answers these actions: loaded, not loaded, saved, expanded
	        // and error.
	        IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.ERROR");
	        
	        filter.addCategory("android.intent.category.DEFAULT");
	        
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
              
        // Update playback UI to show currently-playing track or stopped state
        updatePlaybackUi();
	}
	
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding;
        // expandPlaylist asks the manager to save after expanding.
        if (playlistExpandable && !Radio97587_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any outstanding cache sync task
        if (cacheTask != null) {
            // A running cache sync is cancelled with interruption, so its onPostExecute, which
            // redraws the list, does not run.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not call onServiceDisconnected, so serviceBound is cleared here. A bind
        // still pending is undone too.
        if (serviceBound || bindPending) {
            // Unbinding is valid in both cases, since bindService was called for a pending bind
            // too.
            unbindService(serviceConnection);

        	// Allow service to be rebound
            serviceBound = false;
            bindPending = false;
        }
        
        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds them afresh. The progress chain is
        // removed so the time stops updating while the activity is stopped.
        trackTitleView = null;
    	seekBar = null;
    	if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);

    	// onServiceConnected starts the blinking again for a paused service.
    	stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and drops the pending item and the service reference as
        // the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		
        // Only an expandable playlist is refreshed on return, and ads are refreshed only in that
        // case.
        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        // EXPANDED runs the expansion again, and SAVED reloads with the 24-hour maximum age. Any
        // other status leaves the playlist as it is.
        PlaylistStatus status = Radio97587_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }

        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause; restoreScrollPosition uses it when the list
		// is next filled.
		saveListState();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running. onCreate treats its presence
        // as a reason to load the playlist with a maximum age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is stored, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and the
                        // saved state treat the dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // An indeterminate progress dialog, shown while the lookup started in
                // onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds it anew. When no lookup is running, nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
	    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View view = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Skips filling when the dialog is not meant to be showing or its view was never
				// inflated.
				if (showingTrackInfo == false || trackInfoView == null) return;
				
				TextView textView = null;
						
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title falls back to the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title));
				} 		

				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider line and text when its value is non-empty, and hides all
				// three otherwise.
				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}                
                
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);		
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}                
                
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);		
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}                

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);		
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}                
                
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The saved scroll offset is applied in a posted runnable after layout,
						// when the description's height is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
		        	        scrollView.post(new Runnable() {   
		        	            @Override
		        	            public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } 
		        	        });
		        		}
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}                
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				// Preparing the progress dialog starts the lookup for pendingItem. With no pending
				// item, for example a dialog restored after its lookup ended, the dialog is
				// removed through a posted runnable.
				final AudioItem item = this.pendingItem;
				if (item == null) {
					if (handler != null) handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
					break;
				}

				// Live streams get their status from StreamInfoTask. A uri equal to lastBadHtml
				// skips the request, and the dialog shows the title and description only.
				if (item.type.isLiveStream()) {
					// Stream info is requested on a background thread
					if (isNotLastBad(item.uri)) {
                        this.pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
							@Override
							public void onResolved(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								// For the not-status-page and request errors, the value passed as
								// html is stored in lastBadHtml; isNotLastBad compares it with
								// item uris before later lookups.
								if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_REQUEST)
									lastBadHtml = html;
								// The lookup ends with the error toast.
								infoTask = null;
								// The error path clears the lookup state itself and ends with a
								// toast instead of the info dialog.
								pendingItem = null;
								new Radio97587ToastTask(Radio97587.this).run();
							}
						});
						infoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					break;
				}

                // File info is extracted on a background thread
                this.pendingItem = item;
                // Files and assets are read by a background task whose result goes to
                // Radio97587TrackInfoCallback.
                TrackInfoCallback onResult = new Radio97587TrackInfoCallback(this, item);
					
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(onResult);
					infoTask = task;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// An asset path is the playlist folder plus the item uri; a null or empty
						// folder uses the uri alone. Example: folder "f" and uri "a.mp3" open
						// "f/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(getAssets().openFd(path));
					} 
					catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						// If the asset cannot be opened, the lookup state is cleared and a posted
						// call shows the dialog with the item's own details.
						if (handler != null) handler.post(new Runnable() {
        	    			@Override
        	    			public final void run() {
        	    				showTrackInfo(item, TrackInfo2.empty());
        	    	        }
        	    		});
					}
				}
				else {
					// Non-asset items are handed to FileInfoTask by uri.
					FileInfoTask task = new FileInfoTask(onResult);
					infoTask = task;
					task.execute(item.uri);
				}
				
				break;
			}
		}		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
  	/**
	 * Initialize the contents of the Activity's standard options menu.
 	 * 
	 * @param menu The menu to initialize.
	 * @return True on success, false otherwise.
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible false the share action is removed; otherwise it is shown as an
        // always-visible toolbar icon.
        if (!shareVisible) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null)  {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
      		}
        }
        
        // The refresh action is kept while refreshNeeded is set, which onCreate does for
        // expandable playlists. An animation requested before the menu existed starts now.
        if (refreshNeeded) {
        	refreshItem = menu.findItem(R.id.refresh);

			if (progressRunning) startRefreshAnimation();
        }
        else {
	        refreshItem = null;
	        menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
	/**
     * Handles action bar menu button clicks.
	 *              
	 * @param item The menu selection.
	 * @return True if a menu item was handled, false otherwise.
	 */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

    	boolean handled = false;
    	
        switch (itemId) {

		// The shuffle choices leave handled false, so the base class also sees them after the mode
		// is stored.
		case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        // Repeat choices act only when a playlist exists; otherwise handled stays false and the
        // item goes to the base class.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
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

        // The share text is chosen in this order: the service's now-playing title and shareable
        // uri; then this playlist's current item through buildNowPlayingText; then the station
        // name.
        case R.id.share:				// Share currently playing track
        	String status = "";
            
        	if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
        		// The no_track placeholder is not shared as a title. Example: title "News" with a
        		// shareable uri gives the listening_to text for "News", then a space and the uri.
        		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
        			status = getString(R.string.listening_to, trackTitle);
        		}
        		
        		// The uri is appended even when no title was found, and then it stands alone.
        		AudioItem audio = audioService.getCurrentItem();
        		if (audio != null && audio.hasShareableUri()) {
        			if (status.length() > 0) status = status + " ";
        			status = status + audio.uri;
        		}
        	}
        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Reached when the service has no track; a current index of -1 means the playlist
                // has no current item either.
                status = buildNowPlayingText(playlist.getCurrentItem());
        	}
        	
        	// Empty text falls back to listening_to with the station name.
        	if (status.length() == 0) {
        		status = getString(R.string.listening_to, StationNames.getName(this, themeColor));
        	}
        	
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, status);
	        startActivity(sendIntent);
	        
	        handled = true;
	        break;
	        
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
            break;
  
        // Stop is sent as a service intent, and handled is true even without a service reference.
        case R.id.stop:
        	if (audioService != null) {
        		Intent stopIntent = new Intent(audioService.getStopAction(), null,
        			this, audioService.getClass());
        		startService(stopIntent);
        	}

        	handled = true;
            break;
            
		case R.id.refresh:
            // The scroll position is saved first, so refreshPlaylistView can return to it when the
            // expanded playlist is shown.
            saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
            break;
            
        default:
            break;
        }
    	
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's playlist to the service, then starts it at the
                // playlist's current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it is playing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, it moves between tracks itself. Otherwise only
            // the local current index moves and the list is redrawn; without a playlist, a toast
            // reports it.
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
        }
        else if (id == R.id.next) {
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
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode through getPlaylistMode, so a stored preference
            // wins over the playlist's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids are playlist indexes and group ids are actions, as added by
        // onCreateItemContextMenu; groups 11 to 19 are handled here as well.
        int index = item.getItemId();

        if (index != -1) {
            int type = item.getGroupId();

            switch (type) {
                case 1: {   // Ringtone
                    // Setting a sound needs the write-settings permission first. Without it, the
                    // rationale dialog leads to the system screen, and onActivityResult resumes
                    // the request with handleSaveRequest.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(RINGTONE_REQUEST_CODE, index);
                        }
                        else {
                            showWriteSettingsRationale(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 2: {   // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(NOTIFICATION_SOUND_REQUEST_CODE, index);
                        }
                        else {
                            showWriteSettingsRationale(NOTIFICATION_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 3: {  // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(ALARM_SOUND_REQUEST_CODE, index);
                        }
                        else {
                            showWriteSettingsRationale(ALARM_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;
                }
                case 4: {  // Share
                    if (shareEnabled) {
                        // Shares text for the selected item, falling back to the station name, or
                        // shows a toast when the item or playlist is missing.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                // Display intent with text that describes what we are listening to
                                String status = buildNowPlayingText(item1);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
    
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                case 6: {   // Show item info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // pendingItem must be set before showDialog, because preparing the
                            // progress dialog starts the lookup for it.
                            pendingItem = item1;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case 11: { // Download item and play it when done
                    if (playlist == null) break;

                    AudioItem item1 = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are ignored.
                    if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream()) break;

                    // Each PendingIntent gets its own IdGenerator request code, so pending intents
                    // built for different items do not replace one another.
                    int playRequestCode = IdGenerator.next();
                    Playlist localPlaylist = playlist;
                    String title = item1.title;

                    Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    if (localPlaylist != null) {
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", localPlaylist.id);
                    }
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97587_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio97587_PlaylistManager.createLoadIntent(this, "Radio97587_playlist.json");
                    // A second PendingIntent, wrapping the manager's load intent for the same
                    // playlist file name, travels inside the play intent.
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                    // The play intent, with its index and player type, is wrapped in a
                    // PendingIntent that goes to the cache service with the download request.
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                    if (autoPlayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with the uri, the autoplay flag and the same pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item1.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item1.uri);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(startIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 12: {  // Request download
                    if (playlist == null) break;

                    AudioItem item1 = playlist.getItem(index);
                    if (item1 == null) break;

                    // Only downloadable non-live items are requested; when the cache service is
                    // not bound, it is started with AUTOPLAY false.
                    if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item1.uri);
                            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                        else {
                            audioCacheService.requestDownload(item1.uri);
                        }
                    }
                    break;
                }
                case 13: {  // Cancel download
                    if (playlist == null) break;
                    // Cancelling needs a bound cache service; without one, the action does
                    // nothing.
                    if (audioCacheService == null) break;

                    AudioItem item1 = playlist.getItem(index);
                    if (item1 == null) break;

                    audioCacheService.cancelDownload(item1.uri);
                    break;
                }
                case 14:    // Play
                case 15: {   // Play from beginning
                    // Play and play-from-beginning both go through playTrack with the same index.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {   // Pause
                    if (audioService == null) break;
                    if (playlist == null) break;

                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {   // Stop
                    if (audioService == null) break;
                    if (playlist == null) break;

                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {  // Reset progress
                    if (audioService == null) break;
                    if (playlist == null) break;

                    boolean submitItemChanged = false;

                    // For the current track, the service playback is reset and the cached progress
                    // cleared. For any other row only the cached progress is cleared, and only
                    // with a bound cache service. The list is redrawn when either happened.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);   // Remove progress in cache
                        }
                        submitItemChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);   // Remove progress in cache
                        submitItemChanged = true;
                    }

                    if (submitItemChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: { // Delete cached item
                    if (playlist == null) break;

                    AudioItem audio = playlist.getItem(index);
                    if (audio == null) break;

                    // Deletion goes to a bound cache service directly, or through a DELETE intent
                    // that starts it.
                    if (audioCacheService == null) {
                        Intent startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audio.uri);
                        startService(startIntent);
                    }
                    else {
                        audioCacheService.deleteItem(audio.uri);
                    }
                    break;
                }
                default:
                    // Unknown groups go to the base class; handled groups return true below, even
                    // when they did nothing.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the ringtone, notification and alarm codes that handleSaveRequest
        // gave to requestPermissions. A grant applies the matching RingtoneManager type.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex holds the playlist index stored by handleSaveRequest.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every outcome: granted, denied or unrelated.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the one showWriteSettingsRationale uses. If the setting is now
            // granted and a request is still pending, handleSaveRequest continues it with the
            // storage permission step; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    handleSaveRequest(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
        // -1 means no swatch color. The controls color is applied either way, and a -1 there makes
        // applyToolbarColors fall back to the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(controlsColor);
    }

    /**
     * Sets the item as ringtone, notification or alarm sound once the storage permission is granted.
     */
    private void handleSaveRequest(int requestCode, int index) {
        // The request is stored first, because the explanation dialog and the permission result
        // finish it asynchronously in onRequestPermissionsResult.
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first
            // and its OK button requests the permission; otherwise the permission is requested at
            // once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97587.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the explanation drops the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // When the permission is already held, the sound is set now and the pending request is
        // cleared at once.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings.
     */
    private void showWriteSettingsRationale(int requestCode, int index) {
        // The request is stored so onActivityResult can resume it when the system write-settings
        // screen returns.
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package: uri opens the write-settings screen for this app, and
                        // request code 50 is matched in onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument;
        // cancelListener covers dismissal by back or an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
        
    /**
     * Shows currently playing station or status text in the title field.
     * 
     * @param status	Status text to set as title
     */
    private void setTrackTitle(String status) {
    	// statusText keeps the text for onSaveInstanceState and for the no_track comparisons in
    	// AudioServiceReceiver.
    	statusText = status;
    	
    	if (trackTitleView == null) trackTitleView = (TextView)
    		findViewById(R.id.track_title);
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(status);
    	}
	}

	/**
	 * Shows the play and pause images as warranted by current state.
	 * 
	 * @param isPlaying
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service counts only when it holds this playlist, so another playlist's
		// playback shows the play button here. When both buttons exist, exactly one is visible.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);		
    	if (playButton != null) {
    		if (isPlaying) playButton.setVisibility(View.GONE);
	    	else playButton.setVisibility(View.VISIBLE);
    	}
    	
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);		
		if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
	    	else pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created lazily and reused, with its text replaced on each call; null or
			// empty text shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void applyToolbarColors(int toolbarColor) {
        // -1 means no color was supplied, so the toolbar theme's text color is used. If the theme
        // attribute is missing, the field keeps its previous value, initially 0xDFFFFFFF.
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarColor = toolbarColor;
            }
        }
        else {
            this.toolbarColor = toolbarColor;
        }

	    // The accent color defaults to the control color and is derived from the toolbar theme
	    // when one is set.
	    accentColor = this.toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarColor);
        }

        // Apply to player main controls
		ImageView playControl = (ImageView) findViewById(R.id.play);		
		// SRC_IN tints the button images with the control color, and the title and time texts take
		// the same color.
		if (playControl != null) {
			playControl.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}		
		
		ImageView pauseControl = (ImageView) findViewById(R.id.pause);
		if (pauseControl != null) pauseControl.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN); 
		
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(this.toolbarColor);

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) timeText.setTextColor(this.toolbarColor);		

		ImageView stopControl = (ImageView) findViewById(R.id.stop);
		if (stopControl != null) stopControl.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Set item as ringtone, notification, or alarm sound.
	 * 
	 * @param itemId	index of the item in the playlist
	 * @param type		the RingtoneManager type
	 */
    private void setAsRingtone(int itemId, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and phone capability for ringtones. The first failure shows a toast and returns.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
    			Toast.LENGTH_LONG).show();
			return;
		}

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}			
			
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		// Devices without telephony cannot take a ringtone, but notification and alarm sounds are
		// still allowed.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type;
		// its outcome arrives as a broadcast to SetRingtoneReceiver.
		Intent startIntent = new Intent(this, SetRingtoneService.class);
		startIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item); 	
		startIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		startIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
		
		startService(startIntent);
	}

	private String getRingtoneTypeName(int type) {
		int id;
		// Only the ringtone, alarm and notification types have names; any other type throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(id);
	}

	private void setTimeText(String timeText) {
		// The time view is looked up on first use and then reused.
		if (currentTimeView == null) currentTimeView = (TextView)
			findViewById(R.id.time_current);
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventName() {
    	// Yields "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for an item, or "" for an item without title and uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Returns "" for a null item or one with neither title nor uri, so callers can test the
        // length before falling back.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details in parentheses follow the title, comma-separated in artist, album, year
                // order. Examples: artist A, album B, year Y gives "T (A, B, Y)"; no artist, album
                // B, year Y gives "T (B, Y)"; year Y alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space; otherwise the title stands alone.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title, the uri is used by itself, whether or not it is shareable.
                text = item.uri;
            }
        }
        // Non-empty text is wrapped in the listening_to string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the file name matches
        // the one savePlaylist uses.
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.action.LOAD",
                null, this, Radio97587_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97587_playlist.json");
        // The age limit comes from the caller: 24 hours normally, 0 when onCreate restores a
        // dialog or lookup.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97587_PlaylistManager.class);
        // Unlike onCreate, no tracks are added to the expander here. The resource array ids go to
        // the manager as extras, and the built playlist is handed over through setCurrentPlaylist
        // before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97587/radio_playlist_468639_504518_97587";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97587_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97587_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97587_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97587_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97587_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97587_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same file.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Sets the playlist on the adapter and starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Creates the adapter on first use and afterwards only swaps its playlist; the saved
        // scroll row is then restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97587));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-play here follows the same rules as onServiceConnected and runs when a service
        // reference already exists, as when the playlist arrives by broadcast after binding.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending auto-start, there is nothing to start or
                // clear.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so autoPlayOnStart is consumed even when nothing could
            // start.
            autoPlayOnStart = false;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to both the local and the service playlists, which may be the same
        // object, and stored for getPlaylistMode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service's repeat mode is set through the service rather than by editing its
        // playlist; the local playlist and the stored preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Clears the pending request and shows the track info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Called from lookup callbacks. The lookup state is cleared at once, and the dialog swap
        // is posted to the UI thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(item, info);
                    // A new result opens scrolled to the top, unlike a dialog restored from saved
                    // state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // With real info, the stream block lists online or offline, current and unique listeners,
        // peak, maximum and bitrate, one per line.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // The song title goes two line separators below the item title. Example: item
            // "Station" with song "Song" gives "Station", two separators, then "Song"; an empty
            // song leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Any non-zero status reads as online.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFilePresent(String key) {
        // False for a null or empty key or without a cache service; otherwise it checks for the
        // file at the service's path for that key.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    private boolean isNotLastBad(String uri) {
        // A null uri counts as bad, so no lookup starts for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands the new playlist to the service, keeping the current track selected.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Called after the receivers have already replaced playlist with newList. If the service
        // holds no playlist, or one equal to newList, the list is handed over directly; a service
        // playlist from a different source is left alone.
        if (audioService == null || newList == null) {
            return;
        }
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            Playlist.checkState();
            if (!oldList.equals(playlist)) {
                if (!oldList.isSamePlaylist(newList)) {
                    return;
                }
                // The service's old current index is kept while it still holds the service's
                // current item. Otherwise that item is searched in newList with indexOf, then
                // indexOfUri. Example: old index -1 with the item found at 4 sets index 4; not
                // found leaves newList's index as it was.
                int index = oldList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        index = newList.indexOf(track);
                        if (index == -1) {
                            index = newList.indexOfUri(track.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state before the service receives it.
            newList.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    private void stopBlinking() {
        // Needs both the blinker and the time view; the view is made visible again in case the
        // blink left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // This is the one place the seek bar is looked up and cached.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private boolean isPlayingPlaylist() {
        // The central guard for playback UI: true only when a service reference exists and holds
        // the same playlist as this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0, writing system settings needs no runtime grant, so the result is
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on a device
        // without a phone radio, counts as absent.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // With the menu item present, the spinner layout replaces its icon; otherwise
        // progressRunning defers the start to onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressRunning = false;
        }
        else {
            // Start once the menu item exists
            progressRunning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressRunning = false;
    }
    
	@Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        // Start playing selected audio
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given index through the audio service.
     */
    private void playTrack(int index) {
        // The local current index moves first. It moves even if nothing plays because the adapter
        // has no item at that index or there is no service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // The service gets this playlist with auto-play off, then a play intent carrying the
        // index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the cached view makes updatePlaybackUi refresh the title from the service.
            trackTitleView = null;

            // Bind service to get ongoing state changes
            if (!serviceBound) {
                // If the service was not bound, the same intent binds it and onServiceConnected
                // updates the controls; otherwise they are updated now.
                bindPending = true;
                bindService(startIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

	@Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    	// The group ids match the cases in onContextItemSelected, and the item id carries the row
    	// position. No entries are added for an invalid position.
    	if (playlist == null || !playlist.isValidIndex(position)) return;
    	
    	AudioItem item1 = playlist.getItem(position);
    	if (item1 != null) {
			contextMenu.setHeaderTitle(item1.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
    	else {
    		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    	}

        // The ringtone entry also requires telephony, matching the check in setAsRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

		if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

		if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
	
	/**
	 * Receives the audio service's state, position, now-playing and error broadcasts while
	 * registered between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Every broadcast is ignored unless the service holds this activity's playlist.
    		String action = intent.getAction();

            // Don't process any broadcast message unless it's for this activity's player
            if (!isPlayingPlaylist()) return;
            
    		if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // stateName must name a PlaybackState constant; valueOf throws on anything else,
                // including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button, a steady time display and
                    // zero progress.
                    case Preparing: {
                		if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                		
            			updatePlayPauseButtons(true);
            			stopBlinking();
				        if (seekBar != null) seekBar.setProgress(0);
				        
                		setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                    	resetProgress();
                    	updatePlayPauseButtons(false);
                    	stopBlinking();
                    	
                        // The title is blanked unless it is null or already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {		                	
                        	setTrackTitle("");		                	
                        }
                        break;
                    }
                    // updatePlaybackUi restarts the one-second progress chain for the playing
                    // track.
                    case Playing: {
                   		updatePlaybackUi();
                   		updatePlayPauseButtons(true);
                   		stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the time blink.
                    case Paused: {
                    	updatePlayPauseButtons(false);
                    	startBlinking();
                        break;
                    }
                    default:
                        break;
                }

	    		// The list is redrawn after every state change, so rows can show the new state.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
    		else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
           		String value = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text is blanked
				// unless the title is null or shows no_track, matching the Stopped handling above.
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				}
				else {
					// Keep the status empty while stopped
					if (audioService != null 
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						value = "";
					}
				}
				setTrackTitle(value);
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
				String value = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (value != null) setTrackTitle(value);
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
    			return;
    		}
    		else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
    			return;
    		}
        }
	}
	
	/**
	 * Receives Radio97587_PlaylistManager replies: it replaces the playlist on load or expand, and
	 * starts an expansion when nothing could be loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// reselect is false when there is no service or the service holds a different non-null
    		// playlist. It is computed against the old list, before playlist is replaced.
    		if ("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			boolean reselect = true;
    			if (audioService == null || audioService.getPlaylist() != null
    					&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
    				reselect = false;
    			}

                // A loaded playlist always starts with the repeat mode from getRepeatMode and the
                // shuffle mode from getPlaylistMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

	            // The loaded playlist comes through the manager's static getCurrentPlaylist; a
	            // null result leaves everything unchanged.
	            Playlist newList = Radio97587_PlaylistManager.getCurrentPlaylist();

	            if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The new list is synced with the service, shown in the list, and written back
                    // through savePlaylist; when reselect holds, it is then handed to the service
                    // again.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (reselect) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls and blinking are refreshed for the adopted playlist, as
                    // onServiceConnected does.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
	            }
            	return;
    		}
    		else if ("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// Not loaded, so expand it from the resources
    			expandPlaylist();
    			return;
    		}
    		else if ("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Handled like PLAYLIST_LOADED, except that nothing is saved and the controls are
    			// not refreshed; the spinner stops even when no playlist came back.
    			boolean reselect = true;
    			if (audioService == null || audioService.getPlaylist() != null
    					&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
    				reselect = false;
    			}

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newList = Radio97587_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (reselect) {
           				audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
    	        	}
                }

                stopRefreshAnimation();
	            return;
    		}
    		else if ("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// Do nothing
    		}
    		else if ("com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
    			if (statusString != null) {
    				// valueOf throws for a status string that is not a PlaylistStatus name. Only
    				// ERROR_EXPANDING has an effect: it stops the spinner.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
    				switch (status) {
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
}
