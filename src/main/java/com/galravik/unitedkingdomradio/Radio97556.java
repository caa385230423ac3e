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

import com.galravik.unitedkingdomradio.AudioService.PlaybackState;
import com.galravik.unitedkingdomradio.Playlist.AdvanceMode;
import com.galravik.unitedkingdomradio.Playlist.ExpandMode;
import com.galravik.unitedkingdomradio.Playlist.PlaylistExpander;
import com.galravik.unitedkingdomradio.Playlist.RepeatMode;
import com.galravik.unitedkingdomradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio97556 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /* Keys for instance state, intent extras and preferences. */
    private static final String REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * The stored string differs from the constant's name. Intents that launch this activity use
     * the string, so it must not change.
     */
    private static final String INDEX_OF_CURRENT_TRACK = "AutoPlayTrack";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String CACHE_FILENAME = "Radio97556_cache.dat";
    private static final String PLAYLIST_FILENAME = "Radio97556_playlist.json";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
   
    /* Preference keys and values. */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    
    /* Dialog ids. */
    private static final int TRACK_INFO_DIALOG_STATE = 2;
    /**
     * These ids must differ from each other and from ids the superclass handles, because unknown
     * ids fall through to super.onCreateDialog.
     */
    private static final int PROGRESS_DIALOG_STATE = 3;
    
    private static boolean enabled = true;
    
    /* Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /* Station used for the share text when there is nothing else to share. */
    int stationId = -1;
    
    /* Pending request type and playlist position while permissions are requested. */
    private int pendingRequestType = -1;
    /**
     * Holds a playlist position despite its name. -1 means no request is pending;
     * pendingRequestType uses 1 ringtone, 2 notification, 3 alarm, -1 none.
     */
    private int pendingSoundType = -1;
    
    /* References to child views and other members. */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;  
	private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    private boolean refreshSpinning;
    private boolean needRefresh;
    private Toast toast = null;
    private int toolbarTint = -536870913;
    private int toolbarColor;
    private int accentColor = -536870913;
    private boolean cacheBound;
	private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
	private CacheHandle cacheHolder;
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent. -1 means none.
     */
    private int autoPlayTrack = -1;

    /* Flags to indicate certain features are allowed. */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    
    /* True if the Share item is shown in the options menu. */
    private boolean shareEnabled = true;
    
    private PlayerType playerType = PlayerType.STREAM;

    /* Interfaces to the service. */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /* Controls on the activity. */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;   
    
    /* Broadcast receiver receives updates from the audio service. */
    private AudioServiceReceiver audioReceiver;
    
    /* Broadcast receivers for ancillary services. */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /* This is used to send broadcasts within the local process. */
    private LocalBroadcastManager localBroadcastManager;
    
    /* Used for asynchronous cache status updates. */
    private CacheUpdateTask cacheTask;
   
    /* Menu items that can be enabled or disabled. */
    private MenuItem refreshMenuItem;

    /* Caches the status text as reported by the audio service. */
    private String statusText;
   
    /* RecyclerView and adapter classes for displaying the playlist. */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    /* Used with the track information dialog box. */
    AudioItem trackItem;
    TrackInfoTask trackTask;
    /**
     * Written from the lookup and dialog paths. volatile makes writes visible to readers on other
     * threads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    
    /* This holds the playlist. */
    private Playlist playlist;
    
    /* The service connection listens for the bind event for the audio service. */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        	audioBound = true;

            /* Set the UI according to the service state. */
            updatePlaybackUi();

            // When reconnecting while paused, the time text starts blinking at once rather than
            // waiting for the next STATE_CHANGED broadcast.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
            	if(blinkController != null) blinkController.start();
            }
            
            /* Get the playlist from the service if possible. If it's the one we expected,
            	adopt it as our own. */
            if(playlist != null && audioService != null)
            {
                // The service may already hold a matching playlist from an earlier visit. Adopting
                // that copy keeps its current index and playback state instead of resetting them
                // with this activity's fresh copy.
                Playlist p = audioService.getPlaylist();
                if(p != null && p.size() != 0)
                {
                    if(playlist.isSamePlaylist(p))
	                {
	                	playlist = p;
	                	// The same value 3 is sent as the PLAYER_TYPE extra wherever this activity
	                	// starts the service.
	                	audioService.playerType = 3;
	                	audioService.setAutoPlay(false);
	                    PlaylistAdapter r = (PlaylistAdapter)playlistView.getAdapter();
	                    if(r != null) r.setPlaylist(p);
	                }
                }
                else
                {
                	audioService.setPlaylist(playlist);
                	audioService.playerType = 3;
                	audioService.setAutoPlay(false);
                }

                // An explicit track index from the intent takes precedence over the generic
                // autoplay of track 0. Both flags are cleared so playback starts at most once per
                // launch. As in refreshPlaylistView, autoplay fires only when the service is
                // idle, or is paused on some other playlist.
                boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !b);
                if(autoPlayTrack >= 0)
                {
	                if(canPlay) playTrack(autoPlayTrack);
	                autoPlayTrack = -1;
                	autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                	if(canPlay) playTrack(0);
                	autoPlayPending = false;
                }
            }            
    	}
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// The audioService reference is kept when the connection drops. It is cleared only in
        	// onDestroy.
        	audioBound = false;
        }
    };
    
    /* The service connection listens for the bind event for the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        	cacheBound = true;
        	
        	/* Attach the shared cache file and merge in this activity's cache. */
        	audioCacheService.setActiveCache("audio_cache.dat");
        	// The shared cache file is activated first, so the entries from this activity's own
        	// cache file are merged into it before that file is deleted.
        	audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {        	
        	cacheBound = false;
        	// onServiceDisconnected keeps the audioCacheService reference. Code that uses it
        	// checks audioCacheService for null, not cacheBound.
        	cacheHolder = null;
        }
    };
    
    /* This blinks the time when paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
        	if(timeCurrentView != null)
        	{
        		// Each tick flips visibility, so the time shows on one tick and hides on the next.
        		// Code that stops the blinker sets VISIBLE explicitly, because the last tick may
        		// have hidden it.
        		timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        		blinkVisible = !blinkVisible;
        	}
        }
    });
    
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
          	// Without a bound service the updater stops and is not reposted until updatePlaybackUi
          	// posts it again.
          	if(audioService == null) return;
          	if(seekBar != null)
          	{
	      		// getPosition returns -1 when there is no position, and 0:00 is shown in that
	      		// case.
	      		int e = audioService.getPosition();
          		if(e != -1)
          		{
          			seekBar.setProgress(e);
          			setTimeText(TimeFormatter.format(e));
          		}
          		else
          		{
          			seekBar.setProgress(e);
          			setTimeText("0:00");
          		}
        		// The runnable reposts itself every 1000 ms only while the service is playing, so
        		// it dies out on pause or stop without being removed.
        		if(audioService.isPlaying()) seekBar.postDelayed(this, 1000);
          	}
          	else
          	{
      			final int e = audioService.getPosition();
          		if(e != -1) setTimeText(TimeFormatter.format(e));
          		else setTimeText("0:00");
        		// Without a seek bar the loop is driven through the time view instead.
        		// updatePlaybackUi posts it only when timeCurrentView is not null.
        		if(audioService.isPlaying()) timeCurrentView.postDelayed(this, 1000);
          	}
        }
    };
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Radio97556_activity_title);
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/* Get the local broadcast manager for sending broadcast intents to our own receivers. */
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio97556_activity_title);
           
        /* Inflate the player controls. */
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if(v != null)
        {
        	v.setLayoutResource(R.layout.radio_controls);
        	// With NO_ID the inflated root keeps the id from radio_controls rather than taking the
        	// stub's id.
        	v.setInflatedId(View.NO_ID);
        	View w = v.inflate();
        	if(w == null) v.setVisibility(View.GONE);
        }

        /* Get the references to the ImageButtons and wire up the click listeners. */
        if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
        
		if(playButton != null) playButton.setOnClickListener(this);
		
        if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		
        if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
        
		if(stopButton != null) stopButton.setOnClickListener(this);
		
    	playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	playlistView.setLayoutManager(layoutManager);
		
		if(stationId == -1) stationId = StationNames.getDefaultId(this);
		
		// This is true when the info dialog was open or a lookup was in progress. loadPlaylist
		// then receives 0 instead of the one-day age.
		boolean trackInfoPending = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			trackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(trackItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if(statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean(REFRESH_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		
		/* Autoplay only on a fresh start that did not come from the notification. */
		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(INDEX_OF_CURRENT_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		// Autoplay happens only on a fresh launch. Recreation after rotation, or a launch from the
		// notification, leaves current playback alone.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		
		/* Get the playlist.  It may be an expandable playlist, which must be loaded and expanded
		 * by an asynchronous service.  Or, it may be built directly from the resources.  Show the
		 * refresh animation while the list is expanding.
		 */
		if(!Radio97556_PlaylistManager.isLoadingOrExpanding(this))
		{
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97556_track_types,
            	R.array.Radio97556_track_files);
            if(playlistExpandable)
            {
            	// 86400000 ms is 24 × 60 × 60 × 1000, one day. The Refresh menu item is shown for
            	// expandable lists.
            	needRefresh = true;
            	
            	/* Accept a saved playlist up to a day old unless track info is being shown. */
		        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
            	/* If the playlist is not expandable, build it normally. */
        		PlaylistExpander pe = new PlaylistExpander(this);
        		pe.path = "Radio97556/radio_playlist_468639_504518_97556";
        		PlaylistExpander fromResources = pe.addTracks(this, R.array.Radio97556_track_files,
        			R.array.Radio97556_track_titles,
        			R.array.Radio97556_track_descriptions,
        			R.array.Radio97556_track_types);
        		fromResources.expandMode = ExpandMode.AUTOMATIC;
        		fromResources.shuffleMode = getPlaylistMode();
        		fromResources.repeatMode = RepeatMode.OFF;
        		fromResources.ownerClassName = getClass().getName();
        		playlist = fromResources.build();
	    		refreshPlaylistView();
            }
		}
		else
		{
			// The manager is already loading or expanding, so no second request is sent. A fresh
			// launch still decides whether Refresh is shown.
			if(savedInstanceState == null)
			{
	            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97556_track_types,
                    	R.array.Radio97556_track_files);
	            needRefresh = playlistExpandable;
			}
			
			/* If it is expanding, show the refresh animation. */
			if(Radio97556_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) displayRotation = display.getRotation();
        
        applyToolbarColors(-1);
	}
    
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
        
        /* Display the banner. */
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }
        
    @Override
    protected void setContentView()
    {
    	setContentView(R.layout.audio_main);
    }
    
	@Override
	protected void onToolbarSwatchReady(int rgb, int tint)
	{
		// -1 means no color was extracted, and the controls keep their background.
		if(rgb != -1)
		{
			toolbarColor = rgb;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if(v != null) v.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(tint);
	}
	
    /**
     * Builds the human-readable text for "Now Playing " messages for sharing.
     * @param item The audio item to use to build the text.
     * @return A formatted String containing the text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
    	// A null item yields the listening_to text with an empty argument.
    	String copyText = getString(R.string.listening_to, "");
    	String now = "";
    	if(item == null) return copyText;  		
    	if(item.title != null && item.title.length() > 0)
    	{
    		now += item.title;
       	
    		String album = item.album;
    		String artist = item.artist;
    		String year = item.year;
    		boolean a = album != null && album.length() > 0;
    		boolean b = artist != null && artist.length() > 0;
    		boolean c = year != null && year.length() > 0;
    		// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". Artist "R" with
    		// no album gives "T (R, Y)".
    		if(a || b || c)
    		{
    			now += " (";
    			if(a)
    			{
    				now += album;
    				if(b) now += ", " + artist;
    				if(c) now += ", " + year;
    			}
    			else if(b)
    			{
    				now += artist;
    				if(c) now += ", " + year;
    			}
    			else if(c) now += year;
    			now += ")";
    		}
    	
    		/* If the track is shareable, add its URI. */
    		if(item.hasShareableUri())
    		{
    			// A shareable track's URI is appended after a space.
    			if(now.length() > 0) now += " ";
    			now += item.uri;
    		}
    	}
    	else
    	{
    		// With no title only the URI is used, and only if it is not empty.
    		if(item.uri != null && item.uri.length() > 0) now += item.uri;
    	}
    	
    	// An item with neither title nor URI gives an empty text, so callers can fall back.
    	return now.length() > 0 ? getString(R.string.listening_to, now) : "";
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	switch(requestCode)
    	{
    		case 50: /* Manage write settings. */
    			// Request code 50 is the return from the system write-settings screen. Position 0
    			// is valid, so only -1 means nothing is pending.
    			if(canWriteSettings())
    			{
    				/* If there is a pending request, do it now. */
    				if(pendingRequestType != -1 && pendingSoundType != -1)
    				{
    					requestStoragePermission(pendingRequestType, pendingSoundType);
    				}
    			}
    			else
    			{
    				pendingRequestType = -1;
    				pendingSoundType = -1;
    			}
    			break;
    		default:
    			break;
    	}
 
    	super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * @param soundType The ringtone manager sound type.
     * @return The name of the sound type, for pop-up messages and errors.
     */
    private String getSoundTypeName(int soundType)
    {
    	String typeName = "";
		
		int typeResId = 0;		
		switch(soundType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
				
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
                
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		typeName = getString(typeResId);
		return typeName;
	}
    
    /**
     * Sets a track as a notification sound, ringtone, or alarm sound.  This processes the
     * second part of the request, after we have permission to write to the external storage
     * and also permission to write to settings (used by the ringtone manager).
     * 
     * @param position The position in the playlist of the file to set.
     * @param soundType The type of sound to set.
     */
    private void setAsSound(int position, int soundType)
    {
    	/* Get the external storage state.  If we cannot write to external storage,
    		we cannot set the sound. */
    	if(!isExternalStorageMounted())
    	{
    		// Checks run in this order: storage, playlist, item, stream, then telephony for
    		// ringtones only. Each failure shows a toast and sets nothing.
    		String typeName = getSoundTypeName(soundType);
    		String unableToSet = getString(R.string.unable_to_set_no_external_storage, typeName);
    		Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
    		return;
    	}

		/* Get the playlist item at the position provided. */
		if(playlist == null)
		{
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
		}
		
		AudioItem item = null;
		if(playlist.isValidIndex(position)) item = playlist.getItem(position);
		
		if(item == null)
		{
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
		}
    		
		if(item.type.isLiveStream())
		{
			/* It's impossible to write a stream to external storage, so disallow this now. */
			String typeName = getSoundTypeName(soundType);
			String unableToSet = getString(R.string.unable_to_set_live_stream, typeName);
			Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
			return;
		}
		
		/* A ringtone cannot be set if there is no telephony installed. */
		if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			String unableToSet = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
			soundType);
		startService(serviceIntent);
    }
    
    /**
     * Handles click events on the audio list.
     * 
     * @param position The position in the list of the item clicked.
     */
    @Override
    public void onItemClick(int position)
    {
    	// Negative positions from the adapter are ignored.
    	if(position < 0) return;
    	playTrack(position);
    			
    	/* Event name and title for analytics. */
    	getEventName();
    	getActivityTitleForAnalytics();
    }
    
    /**
     * Creates and returns a String name for an analytics event.
     */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Stores the status text and shows it in the track title view.
     * 
     * @param name The text to show.
     */
    private void setTrackTitle(String name)
    {
       	// The text is stored even when the view is missing, so it is saved and shown again after
       	// recreation.
       	statusText = name;
    	
        last: if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
            if(trackTitleView == null) break last;
        }
        if(trackTitleView != null) trackTitleView.setText(name);
    }
    
    /**
     * Starts the playlist expansion process in the playlist manager service.
     */
    private void expandPlaylist()
    {
		Intent i = new Intent("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio97556_PlaylistManager.class);
		
		/* Hand the manager an empty playlist with the current settings. */
		PlaylistExpander pe = new PlaylistExpander(this);
		pe.path = "Radio97556/radio_playlist_468639_504518_97556";
		pe.expandMode = ExpandMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio97556_PlaylistManager.setCurrentPlaylist(pe.build());
		
		/* Set the resource IDs. */
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio97556_track_files);
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio97556_track_titles);
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio97556_track_descriptions);
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio97556_track_types);
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();	
    }
    
    /**
     * Called when the playlist is available.
     */
    private void refreshPlaylistView()
    {
    	if(playlistView == null) return;
    	// The adapter is created once. Later lists are swapped into it, which keeps the
    	// RecyclerView's scroll state.
    	if(playlistView.getAdapter() == null)
    	{
    		playlistView.setAdapter(new PlaylistAdapter(this, this,
    			this, playlist,
    			R.layout.audio_list_row_radio97556));
    	}
    	else
    	{
    		PlaylistAdapter a = (PlaylistAdapter)playlistView.getAdapter();
    		if(a != null) a.setPlaylist(playlist);
    	}
    	
    	// The saved scroll position is applied each time the list is replaced.
    	restoreListIndex();
    	
        // With no service bound yet, autoplay stays pending for onServiceConnected.
        if(playlist == null || audioService == null) return;
        if(autoPlayTrack >= 0)
        {
            boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay fires only when the service is idle, or is paused on some other playlist.
            // Playback of this same list is never restarted by reopening the activity.
            if(audioService.isStopped() || (audioService.isPaused() && !b))
            {
            	playTrack(autoPlayTrack);
            }
        
            /* Clear autoPlayTrack, we just used it. */
            autoPlayTrack = -1;
        }
        else if(autoPlayPending)
        {
            boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !b))
            {
            	playTrack(0);
            }
        }
        
        // This is cleared on every call that reaches here, so autoplay is tried only once, the
        // first time both list and service are present.
        autoPlayPending = false;
    }
    
    /**
     * Gets the App Preferences for this app.
     * 
     * @return SharedPreferences object.
     */
    private SharedPreferences getPrefs()
    {
    	return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Returns the shuffle mode stored in preferences, else that of the playlist
     * or the audio service, or ShuffleMode.SEQUENTIAL if neither is available.
     * 
     * @return The shuffle mode.
     */
    private ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_PREF, null) : null;
        ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
        if(shuffleMode == null)
        {
            if(playlist != null) shuffleMode = playlist.shuffleMode;
            else if(audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Returns the repeat mode stored in preferences, or RepeatMode.OFF if none is stored.
     * 
     * @return The repeat mode.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString(REPEAT_MODE_PREF, null) : null;
        return storedMode != null ? RepeatMode.valueOf(storedMode) : RepeatMode.OFF;
    }
    
    /**
     * Stores the current shuffle mode in the playlist, the audio service's
     * copy of the playlist, and in preferences.
     * 
     * @param shuffleMode The new shuffle mode.
     * @param toastMessage A message for the user, or null.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage)
    {
    	// The service may hold a different Playlist object, so both copies are updated.
    	if(playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist p = null;
        if(audioService != null) p = audioService.getPlaylist();
        if(p != null) p.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null)
        	{
        		editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
        		// commit writes synchronously, so the setting is stored before any toast.
        		editor.commit();
        	}
        }
        if(toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }
    
    /**
     * Restores the most recent list scroller position.
     */
    private void restoreListIndex()
    {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Without a saved value the list scrolls to the top.
			int index = prefs.getInt(LIST_INDEX, 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
    }
    
    /**
     * Saves the first visible entry in the list and the playlist state.
     */
    private void saveListIndex()
    {
    	if(layoutManager == null) return;
		
		// NO_POSITION, when no row is fully visible, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(index == RecyclerView.NO_POSITION) index = 0;
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt(LIST_INDEX, index);
                if(playlist != null)
                {
                    // The playback state and current index are stored with the scroll index, under
                    // this activity's own preferences.
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
				editor.commit();
			}
		}
    }
    
    /**
     * A track info task calls this method after it has retrieved track information
     * from a URL or a local track.  It displays the metadata in a pop-up dialog box.
     * @param item The audio item.
     * @param trackInfo The track information to show.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
		// Clearing these first means onSaveInstanceState no longer stores a lookup in progress, so
		// a restart does not rerun it.
		trackTask = null;
		trackItem = null;
		// The task listener may be called off the main thread. The Handler was created with the
		// activity, so the dialog work runs on the main thread.
		if(handler != null) handler.post(new Runnable()
		{
		    @Override
		    public void run()
		    {
            	removeDialog(PROGRESS_DIALOG_STATE);
        		// Both null and the shared empty() instance mean no server data, compared by
        		// reference. The dialog then shows only the item's own title and description.
        		if(trackInfo == null || trackInfo == TrackInfo2.empty())
        		{
        			trackInfoTitle = item.title;
        			trackInfoShoutcast = "";
        			trackInfoArtist = "";
        			trackInfoAlbum = "";
        			trackInfoYear = "";
        			trackInfoDescription = item.description;
        		}
        		else
        		{
        			String n = System.getProperty("line.separator");
        			// With a description the title gets two line separators, for example "Title",
        			// then a blank line, then "Description".
        			trackInfoTitle = trackInfo.getSongTitle().length() > 0
        				? item.title + n + n + trackInfo.getSongTitle()
        				: item.title;
        			// A non-zero status counts as online. Each statistic goes on its own line.
        			trackInfoShoutcast = getString(trackInfo.status != 0
        				? R.string.metadata_status_online
        				: R.string.metadata_status_offline) + n
        				+ getString(R.string.metadata_current_listeners,
        					trackInfo.currentListeners, trackInfo.uniqueListeners)
        					+ n
        				+ getString(R.string.metadata_peak_listeners,
        					trackInfo.peakListeners) + n
        				+ getString(R.string.metadata_max_listeners,
        				trackInfo.maxListeners) + n
        				+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
           			trackInfoArtist = "";
           			trackInfoAlbum = "";
           			trackInfoYear = "";
        			trackInfoDescription = item.description;
        		}

         		// A freshly fetched result always opens scrolled to the top. Only a restored
         		// dialog uses the saved offset.
         		trackInfoScrollY = 0;
         		showingTrackInfo = true;
        		showDialog(TRACK_INFO_DIALOG_STATE);
        		isNewLastBadHtml(item.uri);
		    }
		});
    }
    
    /**
     * Updates the repeat mode in the service and the playlist and persists the
     * new setting to preferences.
     * 
     * @param repeatMode The mode to set.
     * @param toastMessage A message for the user, or null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
    	if(audioService != null) audioService.setRepeatMode(repeatMode);
    	if(playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null)
        	{
        		editor.putString(REPEAT_MODE_PREF, repeatMode.name());
        		editor.commit();
        	}
        }

        if(toastMessage != null && toastMessage.length() > 0)
        	showToast(toastMessage);
    }

	@Override
	public void onClick(View v)
	{
		if(v == null) return;
		int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// The service is handed this list before play, so it plays the shown rows. Without
				// a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
	            Intent i = new Intent(audioService.getPlayAction(), null, this,
	            	audioService.getClass());
	            i.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null
	            	? playlist.getCurrentIndex() : 0);
	            i.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
	            startService(i);
    
	        	/* Event name and title for analytics. */
    		    getEventName();
    		    getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
	        {
	            startService(new Intent(audioService.getPauseAction(), null, this,
	            	audioService.getClass()));
	        }
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
	        {
	            startService(new Intent(audioService.getStopAction(), null, this,
	            	audioService.getClass()));
	        }
		}
		else if(id == R.id.prev)
		{
            // When the service is not on this list, previous and next only move the local cursor
            // and redraw the rows.
            if(isPlayingPlaylist())
            {
            	startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else
            {
            	if(playlist != null)
                {
            		playlist.previous();
        	        RecyclerView.Adapter r = playlistView.getAdapter();
        	        if(r != null) r.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if(id == R.id.next)
		{
            if(isPlayingPlaylist())
            {
            	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
            	if(playlist != null)
                {
                	playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter r = playlistView.getAdapter();
                    if(r != null) r.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if(id == R.id.indicator_shuffle)
		{
			if(getPlaylistMode() == ShuffleMode.SEQUENTIAL)
            {
                String toastMessage = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(ShuffleMode.SHUFFLE, toastMessage);
            }
            else
            {
                String toastMessage = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(ShuffleMode.SEQUENTIAL, toastMessage);
            }
		}
		else if(id == R.id.indicator_repeat)
		{
			switch(playlist != null ? playlist.repeatMode : RepeatMode.OFF)
		    {
				case OFF:
					String toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
		    		break;
				case ONE_TRACK:
		    		toastMessage = getString(R.string.repeating_all_songs);
		    		setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
		    		break;
				case ALL_TRACKS:
		    		toastMessage = getString(R.string.repeat_is_off);
		    		setRepeatMode(RepeatMode.OFF, toastMessage);
		    		break;
				default:
					break;
			}
		}
	}
	
    /**
     * Called when a context menu item is selected on the playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        /* Get the ID of the menu item, which is the position in the list
            of the item clicked.  If the item is -1, don't continue, the
            item is not a list item. */
        int id = item.getItemId();
        // Item ids are playlist positions, and -1 marks an item that is not a list row.
        if(id == -1) return super.onContextItemSelected(item);
       	AudioItem audioItem = null;
           	
        /* Handle the click based on the context menu group ID. */
        switch(item.getGroupId())
        {
            case 1:
                // A group whose feature is switched off still returns true, so the selection is
                // consumed without action.
                if(!ringtoneAllowed) break;
                // Two steps are needed. Write-settings permission is obtained first, and storage
                // permission second, through onActivityResult with code 50.
                if(canWriteSettings()) requestStoragePermission(1, id);
                else requestWriteSettings(1, id);
                break;
                
            case 2:
                if(!notificationAllowed) break;
                if(canWriteSettings()) requestStoragePermission(2, id);
                else requestWriteSettings(2, id);
                break;
                
            case 3:
                if(!alarmAllowed) break;
                if(canWriteSettings()) requestStoragePermission(3, id);
                else requestWriteSettings(3, id);
                break;
                
            case 4:
                if(!shareAllowed) break;
				Intent shareIntent = null;
               	if(playlist != null)
            	{
           			// Group 4 shares a chosen row rather than the current track. A row that cannot
           			// be found shows a toast and shares nothing.
           			AudioItem e = playlist.getItem(id);
	           		if(e != null)
	           		{
	           			String nowPlaying = buildNowPlayingText(e);
	           			if(nowPlaying.length() == 0)
	           				nowPlaying = getString(R.string.listening_to,
	           					StationNames.getName(this, stationId));
	        			shareIntent = new Intent(Intent.ACTION_SEND);
	        			shareIntent.setType("text/plain");
	        			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	           		}
	           		else
	                {
	    	            Toast.makeText(this, R.string.error_could_not_get_selected_item,
	    	            	Toast.LENGTH_LONG).show();
	                }
            	}
               	else
           		{
    	            Toast.makeText(this, R.string.error_no_playlist,
    	            	Toast.LENGTH_LONG).show();    	           		
           		}
              	if(shareIntent != null) startActivity(shareIntent);
              	break;
              	
            case 6: /* Track Info. */
            	// Only trackItem is set here. The lookup itself starts in onPrepareDialog for
            	// PROGRESS_DIALOG_STATE.
            	if(playlist == null) break;
        		audioItem = playlist.getItem(id);
        		if(audioItem == null) break;
        		trackItem = audioItem;
                showDialog(PROGRESS_DIALOG_STATE);
           		break;
           		
            case 11: /* Download the track, then play it. */
            	if(playlist == null) break;
           		audioItem = playlist.getItem(id);
            	if(audioItem == null) break;     		
            	// Streams and items that cannot be downloaded are skipped without a message.
            	if(!audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
            	// The code is drawn before the intent is built so that this play action cannot
            	// match an earlier download-then-play request for another track.
            	int nextActionId = IdGenerator.next();
            	Playlist pl = playlist;
            	String nextTitle = audioItem.title;
                Intent nextAction = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                	null, this, AudioService.class);
            	nextAction.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", id);
           		nextAction.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            	if(pl != null)
                {
                    nextAction.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", pl.id);
                }
                nextAction.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                	Radio97556_PlaylistManager.getPrefix());
                if(nextTitle != null && !nextTitle.isEmpty())
                	nextAction.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", nextTitle);
                Intent loadAction = Radio97556_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                // A second, separate request code keeps the nested load intent distinct from
                // nextActionIntent. The receiver of the play action can then reload the playlist
                // from PLAYLIST_FILENAME if this activity's copy is gone.
                nextAction.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                	PendingIntent.getService(this, IdGenerator.next(), loadAction, PendingIntent.FLAG_IMMUTABLE));
          		// Each PendingIntent gets a fresh request code from IdGenerator. Android matches
          		// PendingIntents by request code and intent action, data and component, not by
          		// extras. With flags 0, a matching PendingIntent that already exists is returned
          		// with its old extras, so a shared code could play the wrong track index.
          		PendingIntent nextActionIntent = PendingIntent.getService(this, nextActionId, nextAction, PendingIntent.FLAG_IMMUTABLE);
           		  		
                /* Contact the cache service directly.  If the service is not bound, start it instead. */
           		if(nextActionIntent != null)
                {
                	// A bound cache service is called directly. Otherwise the service is started
                	// with the DOWNLOAD action, and AUTOPLAY true carries the same play intent, so
                	// both paths end in playback after the download.
                	if(audioCacheService != null)
                	{
                    	audioCacheService.downloadItem(audioItem.uri, false, true,
                    		nextActionIntent);
                	}
                	else
                	{
                        Intent startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                        	null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                        startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                        startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                        	nextActionIntent);
                        startService(startIntent);
                	}
                	
                	/* Event name and title for analytics. */
                	getEventName();
                	getActivityTitleForAnalytics();
                }
                else
           		{
   		            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
   		            	Toast.LENGTH_LONG).show();	           		
           		}
            	break;
            	
            case 12: /* Request download of an audio stream or file. */
            	if(playlist == null) break;
            	audioItem = playlist.getItem(id);
            	if(audioItem == null) break;
            	if(!audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
            	if(audioCacheService != null)
           		{
            		audioCacheService.requestDownload(audioItem.uri);
           		}
            	else
            	{       		
                    Intent startIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                    	null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                    // AUTOPLAY false only queues the download.
                    startIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                    startService(startIntent);		
            	}
           		break;
           		
            case 13: /* Cancel download of an audio stream or file. */
            	// Cancelling needs a bound cache service. There is no fallback intent here.
            	if(playlist == null || audioCacheService == null) break;
            	audioItem = playlist.getItem(id);
            	if(audioItem == null) break;     		
            	audioCacheService.cancelDownload(audioItem.uri);
            	break;
            	
            case 14: /* Play the track. */
            case 15:
           		playTrack(id);
           		
           		/* Event name and title for analytics. */
           		getEventName();
           		getActivityTitleForAnalytics();
           		break;

            case 16: /* Pause. */
            	if(audioService != null && playlist != null)
	            {
	            	// Pause and stop act only when the service plays this list and canPlay accepts
	            	// the position.
	            	boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
	            	b = b && playlist.isCurrentIndex(id);
		            if(!b) break;
		            
		            audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	                Intent i = new Intent(audioService.getPauseAction(), null, this,
	                	audioService.getClass());
	                startService(i);
	            }
           		break;
           		
            case 17: /* Stop. */
            	if(audioService == null || playlist == null) break;
            	boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
            	b = b && playlist.isCurrentIndex(id);
	            if(!b) break;
	            
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
	            Intent i = new Intent(audioService.getStopAction(), null, this,
	            	audioService.getClass());
	            startService(i);
           		break;
           		
            case 18: /* Reset the track's playback progress. */
            	if(audioService == null || playlist == null) break;
            	// Resetting clears stored progress for the row. The live playback is reset only
            	// when the service plays this list.
            	boolean changed = false;
            	b = playlist.isSamePlaylist(audioService.getPlaylist());
            	b = b && playlist.isCurrentIndex(id);
	            if(b)
	            {
		            audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	                audioService.resetPlayback();
	                if(audioCacheService != null)
	            		audioCacheService.setItemProgress(playlist.getUri(id), 0);
	                changed = true;
	            }
            	else
            	{
        			if(audioCacheService != null)
        			{
        				audioCacheService.setItemProgress(playlist.getUri(id), 0);
        				changed = true;
        			}
            	}

            	// The list is redrawn only if progress was actually cleared.
            	if(changed)
            	{
            		RecyclerView.Adapter r = playlistView.getAdapter();
            		if(r != null) r.notifyDataSetChanged();
            	}
           		break;
           		
            case 19: /* Delete a cached audio file from device. */
            	if(playlist == null) break;
            	audioItem = playlist.getItem(id);
            	if(audioItem == null) break;     		
                // Deletion goes through the bound service when possible, otherwise through a
                // DELETE intent that starts it.
                if(audioCacheService != null)
                {
                	audioCacheService.deleteItem(audioItem.uri);
                }
                else
                {
                    Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                    	null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
           		break;
           		
           	default:
           		return super.onContextItemSelected(item);
        }
        
        return true;
    }	   
    
    /**
     * Makes the given track current and asks the audio service to play it.  Binds to the
     * service if it is not bound yet.
     * 
     * @param position The position of the track in the playlist.
     */
    private void playTrack(int position)
    {
    	// The current index is set first, so the selection is kept even when the adapter has no
    	// item there or the service is not bound and nothing starts.
    	if(playlist != null) playlist.setCurrentIndex(position);
    	PlaylistAdapter ra = (PlaylistAdapter)playlistView.getAdapter();
    	AudioItem item = ra != null ? ra.getItem(position) : null;
    	if(item == null) return;
    	if(audioService == null) return;
        
   		audioService.setPlaylist(playlist);
   		audioService.playerType = 3;
  		audioService.setAutoPlay(false);
 		Intent intent = new Intent(audioService.getPlayAction(), null, this,
 			audioService.getClass());
    	intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
    	startService(intent);
    	
   		// Clearing the cached view makes the next updatePlaybackUi call setTrackTitle, which only
   		// happens while trackTitleView is null.
   		trackTitleView = null;
 
   		/* Bind to the service to allow calling it.  If it is already bound,
		 * call updatePlaybackUi(). */
		if(!audioBound)
		{
    		// The play intent is reused for binding. bindRequested stops onStart from binding a
    		// second time before the connection callback arrives.
    		bindRequested = true;
    		bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else
		{
     		/* Set the UI according to the service state. */
			updatePlaybackUi();
		}
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
		// Menu item ids carry the position. The group ids 1, 2, 3, 4 and 6 are the cases in
		// onContextItemSelected.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			/* Display "Set Ringtone" only if the device has telephony. */
			if(ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	
			/* Add the Notification Sound menu item if the app is configured to allow this. */
			if(notificationAllowed) menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
			
			/* Add the Alarm Sound menu item if the app is configured to allow this. */
			if(alarmAllowed) menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
			
			/* Add the Share menu item if the app is configured to allow this. */
			if(shareAllowed) menu.add(4, position, 0,
				R.string.audio_context_menu_share);			
		}
    }
    
    /**
     * Returns true if the phone can send and receive telephone calls.  False
     * if the device does not have telephony functionality, as in Wi-Fi only
     * devices like an Android tablet.
     * 
     * @return Returns true if telephony, false if not.
     */
    private boolean hasTelephony()
    {
    	TelephonyManager m = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// Without a TelephonyManager the device is treated as having telephony, so the ringtone
    	// item stays available.
    	if(m == null) return true;
    	
    	/* If this device has no telephony, getPhoneType() returns PHONE_TYPE_NONE. */
    	if(m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;
    	
    	return false;
    }
  
	 @Override
	    protected Dialog onCreateDialog(int id)
	    {
			Dialog d = null;
	        switch(id)
	        {
	    		case TRACK_INFO_DIALOG_STATE:
	    			/* Inflate the layout for the dialog box giving the track information. */
		    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
		    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		    			{
		        			@Override
		        			public void onClick(DialogInterface dialog, int which)
		        			{
		        				// Both dismiss paths clear the flag, so the dialog is not restored
		        				// after rotation once the user closed it.
		        				showingTrackInfo = false;
		        			}
		    			}).setOnCancelListener(new DialogInterface.OnCancelListener()
		    			{
							@Override
							public void onCancel(DialogInterface dialog)
							{
		    					showingTrackInfo = false;
							}
		    			});
		    		
		        	d = b.create();
		        	break;
		        	
	    		case PROGRESS_DIALOG_STATE:
	    			ProgressDialog prog = new ProgressDialog(this);
	    			d = prog;
	        		prog.setMessage(getString(R.string.getting_track_info));
	        		prog.setIndeterminate(true);
	        		prog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        		{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling only does something while a lookup is running.
							// removeDialog drops the cached dialog, so the next showDialog builds
							// a new one.
							if(trackTask != null)
							{
								trackTask.cancel(true);
								trackTask = null;
								trackItem = null;
				            	removeDialog(PROGRESS_DIALOG_STATE);
							}
						}
	        		});
	        		break;
	        		
	    		default:
	    			d = super.onCreateDialog(id);
	    			break;
	        }
	        
	        return d;
	    }
	    
	    /**
	     * Prepares the track info dialog, or starts retrieving the track information
	     * while the progress dialog is shown.
	     */
	    @Override
	    protected void onPrepareDialog(int id, Dialog dialog)
	    {
			super.onPrepareDialog(id, dialog);
	    	switch(id)
	    	{
	    		case TRACK_INFO_DIALOG_STATE:
        			// onPrepareDialog also runs when the framework re-shows a managed dialog.
        			// Nothing is filled in unless the dialog is meant to be showing.
        			if(!showingTrackInfo || trackInfoView == null) return;
	    			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	    			if(tv != null)
	    			{
	    				String title = trackInfoTitle != null && trackInfoTitle.length() > 0
	    					? trackInfoTitle : getString(R.string.track_has_no_title);
	    				tv.setText(title);
	    			}

	    			/* Get references to the artist widgets. */
	    			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    			final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    			// Each section is hidden with its heading and divider when its text is null or
	    			// empty, so no empty heading is left behind.
	    			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
	    			{
	    				if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	    				if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
		    			if(artistText != null)
		    			{
		    				artistText.setText(trackInfoArtist);
		    				artistText.setVisibility(View.VISIBLE);
		    			}	    				
	    			}
	    			else
	    			{	
	    				if(artistHeading != null) artistHeading.setVisibility(View.GONE);
	    				if(artistLine != null) artistLine.setVisibility(View.GONE);
		    			if(artistText != null) artistText.setVisibility(View.GONE);
	    			}

	    			/* Get references to the album widgets. */
	    			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    			final View albumLine = trackInfoView.findViewById(R.id.album_line);
	    			final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	    			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	    			{
	    				if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	    				if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
		    			if(albumText != null)
		    			{
		    				albumText.setText(trackInfoAlbum);
		    				albumText.setVisibility(View.VISIBLE);
		    			}	    				
	    			}
	    			else
	    			{	
	    				if(albumHeading != null) albumHeading.setVisibility(View.GONE);
	    				if(albumLine != null) albumLine.setVisibility(View.GONE);
		    			if(albumText != null) albumText.setVisibility(View.GONE);
	    			}

	    			/* Get references to the year widgets. */
	    			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    			final View yearLine = trackInfoView.findViewById(R.id.year_line);
	    			final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	    			if(trackInfoYear != null && trackInfoYear.length() > 0)
	    			{
	    				if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	    				if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
		    			if(yearText != null)
		    			{
		    				yearText.setText(trackInfoYear);
		    				yearText.setVisibility(View.VISIBLE);
		    			}	    				
	    			}
	    			else
	    			{	
	    				if(yearHeading != null) yearHeading.setVisibility(View.GONE);
	    				if(yearLine != null) yearLine.setVisibility(View.GONE);
		    			if(yearText != null) yearText.setVisibility(View.GONE);
	    			}

	    			/* Get references to the shoutcast widgets. */
	    			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    			final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	    			{
	    				if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	    				if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		    			if(shoutcastText != null)
		    			{
		    				shoutcastText.setText(trackInfoShoutcast);
		    				shoutcastText.setVisibility(View.VISIBLE);
		    			}	    				
	    			}
	    			else
	    			{
	    				if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
	    				if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		    			if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
	    			}

	    			/* Get references to the description widgets. */
	    			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    			final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);	    		
	    			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
	    			{	    		
		    			if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
		    			if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		    			if(descriptionText != null)
		    			{
		    				descriptionText.setText(trackInfoDescription);
		    				descriptionText.setVisibility(View.VISIBLE);
		    				final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    				// The scroll is posted so it runs after the description text is laid
		    				// out. Before that the saved offset cannot be reached.
		    				if(scroller != null) scroller.post(new Runnable()
		    				{
		    					@Override
		    					public void run()
		    					{
		    						scroller.scrollTo(0, trackInfoScrollY);
		    					}
		    				});    				
		    			}
	    			}
	    			else
	    			{
		    			if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
		    			if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		    			if(descriptionText != null) descriptionText.setVisibility(View.GONE);
	    			}
	    			break;
	    			
	    		case PROGRESS_DIALOG_STATE:
    				// With no item to look up, the progress dialog is removed. The removal is
    				// posted so it runs after showDialog has finished with it.
    				if(trackItem == null)
    				{
    		            if(handler != null) handler.post(new Runnable()
    				    {
    				        @Override
							public void run()
    				        {
   				        		removeDialog(PROGRESS_DIALOG_STATE);
    				        }
    				    });    				

    					break;
    				}

    				if(trackItem.type.isLiveStream())
    				{
    					final AudioItem track = trackItem;
    					// A stream whose URI is the last one that returned bad data is not queried
    					// again. Its stored details are shown directly.
    					if(isNewLastBadHtml(track.uri))
    					{
	    					trackItem = track;
    		
		    				/* For stream tracks, ask the server for the stream information. */
		    				StreamInfoTask.ResolveListener trackListener = new StreamInfoTask.ResolveListener()
		    				{
		    				    @Override
								public void onResolved(TrackInfo2 trackInfo)
		    				    {
		    				    	showTrackInfo(track, trackInfo);
		    				    }

		    				    @Override
								public void onError(String url, int code)
		    				    {
		    				    	// A failing URI (codes -1 and -3) is not queried again; the
		    				    	// error toast replaces the progress dialog.
		    				    	if(code == StreamInfoTask.ERROR_REQUEST || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) lastBadHtml = url;
		    				    	trackTask = null;
		    				    	trackItem = null;
		    				    	new Radio97556ToastTask(Radio97556.this).run();
		    				    }
		    				};
		    		    		    				
		    		    	StreamInfoTask streamTask = new StreamInfoTask(trackListener);
		    		    	// trackTask is kept so that cancelling the progress dialog or
		    		    	// destroying the activity can cancel the lookup.
		    		    	trackTask = streamTask;
		    		    	streamTask.execute(track.uri);
    					}
    					else
    					{
        			      	/* The same URI failed last time, so show the item without asking again. */
    		    			showTrackInfo(track, TrackInfo2.empty());
    					}
    				}
    				else
    				{
    					final AudioItem track = trackItem;
    					trackItem = track;
    					// The tags (title, artist, album, year) fill the dialog.
    					TrackInfoCallback trackListener = new Radio97556TrackInfoCallback(this, track);
    					    					
    					if(track.isAsset())
    					{
    						/* For an asset, build the path and pass the descriptor. */
    		    			AssetInfoTask assetTask = new AssetInfoTask(trackListener);
    		    			trackTask = assetTask;
    				    	try
    				    	{
    				            // An asset path is the playlist folder plus "/" plus the URI.
    				            // Folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
    				            // empty folder gives "a.mp3".
    				            String path = "";
    				            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
    				            	path = playlist.folder + "/";
    				            path += track.uri;
    				            assetTask.execute(getAssets().openFd(path));
    				    	}
    				    	catch(IOException e)
    				    	{
    				    		// A missing asset still produces the dialog, with the item's own
    				    		// title and description.
    				    		e.printStackTrace();
    				            trackTask = null;
			            		trackItem = null;
    				            if(handler != null) handler.post(new Runnable()
    				            {
        				            @Override
									public void run()
        				            {
               						showTrackInfo(track, TrackInfo2.empty());
        				            }
        				        });
    				    	}
    					}
    					else
    					{
    						/* For other files, read the information from the file. */
    		    			FileInfoTask fileTask = new FileInfoTask(trackListener);
    		    			trackTask = fileTask;
    		    			fileTask.execute(track.uri);		    		
    		    		}
				   }
 
	    			break;
	    			
	            default:
	            	return;
	    	}	    	
	    }
	    
	    /**
	     * Returns true if <var>uri</var> is not null and differs from the last URI whose
	     * track information could not be retrieved.
	     * 
	     * @param uri The URI to check.
	     * @return True if the URI given is new.
	     */
	    private boolean isNewLastBadHtml(String uri)
	    {
	    	return uri != null && !uri.equals(lastBadHtml);
	    }
	    

	/**
     * Called when the user selects an item in the menu and returns true if handled.
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items set result to false, so the superclass also sees them. result || super
		// calls the superclass only when this method did not handle the item.
		boolean result = true;
		int id = item.getItemId();
		if(id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.refresh)
		{
            saveListIndex();
            expandPlaylist();

        	/* Event name and title for analytics. */
		    getEventName();
		    getActivityTitleForAnalytics();
    	}
		else if(id == R.id.repeat_mode_off)
		{
			if(playlist != null) setRepeatMode(RepeatMode.OFF, null);
			else result = false;
		}
		else if(id == R.id.repeat_mode_all)
		{
			if(playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
			else result = false;
		}
		else if(id == R.id.repeat_mode_single)
		{
			if(playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
			else result = false;
		}
		else if(id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
		}
		else if(id == R.id.shuffle_mode_on)
		{
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			result = false;
		}
		else if(id == R.id.share)
        {
    		String nowPlaying = "";

        	/* Create an intent to let the user send the current Now Playing text to anywhere. */
        	if(audioService != null && audioService.hasCurrentTrack())
        	{
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if(title != null && title.length() > 0
                	&& !title.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, title);
                }
        		
        		/* If the current track is shareable, append its URI. */
        		AudioItem currentItem = audioService.getCurrentItem();
        		if(currentItem != null && currentItem.hasShareableUri())
        		{
        			if(nowPlaying.length() > 0) nowPlaying += " ";
        			nowPlaying += currentItem.uri;
        		}
        	}
        	else if(playlist != null && playlist.getCurrentIndex() != -1)
        	{
        		// Without a service track the playlist's current item is used. -1 means no current
        		// item.
        		nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        	}

           	// If nothing else was found, the station name is shared.
           	if(nowPlaying.length() == 0)
       			nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
        	
        	Intent intent = new Intent(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        	startActivity(intent);
        }
		else if(id == R.id.stop)
		{
			if(audioService != null)
	        {
	            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(i);
	        }
		}
		else result = false;
		
		return result || super.onOptionsItemSelected(item);		 
	}
    
	/**
	 * Called when the activity is no longer in focus.
	 * @see android.app.Activity#onPause()
	 */
    @Override
	public void onPause()
	{
		super.onPause();
		saveListIndex();
		// A plain pause is not a configuration change. onRetainCustomNonConfigurationInstance sets
		// the flag again when one is under way.
		configChanging = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1: /* ringtone */
				// pendingSoundType holds the playlist position chosen in the context menu, not a
				// RingtoneManager type. The type comes from the request code.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2: /* notification */
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
	
			case 3: /* alarm */
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Pending values are cleared whether permission was granted or denied, so a later result
		// cannot reuse a stale position.
		pendingRequestType = -1;
		pendingSoundType = -1;
	}

	/**
	 * Called when the activity restarts after having stopped.
	 * @see android.app.Activity#onRestart()
	 */
    @Override
	protected void onRestart()
	{
		super.onRestart();
		
		/* Only expandable playlists need reloading. */
		if(!playlistExpandable) return;

		AdManager.refresh();
		
		final PlaylistStatus status = Radio97556_PlaylistManager.readStatus(this);
		
		// Only expandable lists reload. EXPANDED re-expands, SAVED reloads a copy up to a day old,
		// and other statuses do nothing.
		if(status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
			return;
		}
        if(status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L /* one day */);
        }
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Called when the activity starts.  Binds to the audio service and registers
	 * the broadcast receivers.
	 * @see android.app.Activity#onStart()
	 */
    @Override
    public void onStart()
    {
    	super.onStart();
    	// The player type is read from preferences on every start.
    	playerType = PodcastPreferences.getPlayerType(this);
    	// bindRequested guards against binding twice while a bind from playTrack is still in
    	// flight.
    	if(!audioBound && !bindRequested)
    	{
    		bindRequested = true;
    		Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
    			AudioService.class);
    		intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
    		bindService(intent, playerConnection, BIND_AUTO_CREATE);
    	}
    	
    	// Each receiver is registered once per start, because onStop nulls them.
    	if(audioReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
    		filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
    		filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
    		filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
    		filter.addCategory("android.intent.category.DEFAULT");
    		audioReceiver = new AudioServiceReceiver();
    		if(audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
    	}
    	
    	if(ringtoneReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
    		filter.addCategory("android.intent.category.DEFAULT");
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if(ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    	}
    	
    	if(playlistReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.ERROR");
    		filter.addCategory("android.intent.category.DEFAULT");
    		playlistReceiver = new PlaylistManagerReceiver();
    		if(playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
    	}
    	
    	updatePlaybackUi();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
    	// A lookup in progress is saved so onCreate treats track info as pending and skips the
    	// one-day cached playlist load.
    	if(trackItem != null) outState.putParcelable(GETTING_TRACK_INFO, trackItem);
    	outState.putString(LAST_BAD7_HTML, lastBadHtml);
	    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
	    // The scroll offset is read from the live view only while the dialog is open. Otherwise
	    // the last stored value is saved.
	    if(showingTrackInfo && trackInfoView != null)
		{
	    	final View scroller = trackInfoView.findViewById(R.id.scrollview);
	    	if(scroller != null)
	    	{
	    		trackInfoScrollY = scroller.getScrollY();
	    		outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	    	}
		}

	    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
	    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
	    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
	    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
	    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
	    outState.putBoolean(REFRESH_ACTION_READY, refreshSpinning);
	    outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
	    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
	    outState.putString(STATUS_TEXT, statusText);
	}
  
    /**
     * Called to build the option menu instance for the Activity.  This inflates the layout
     * for the menu and shows or removes the Share and Refresh items.
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
    	/* If sharing is not enabled, remove the item. */
    	if(shareEnabled)
    	{
    		MenuItem item = menu.findItem(R.id.share);
    		if(item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if(item != null)
    			{
    				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				item.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	
    	/* If no refresh is needed, remove the Refresh item. */
    	if(needRefresh)
    	{
	    	// If an expansion began before the menu existed, the deferred animation starts now.
	    	refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) startRefreshAnimation();
    	}
    	else
    	{
    		// Without the item, start and stop only change refreshSpinning.
    		refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
 	/**
	 * Receives the state broadcasts of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
	    {
			String action = intent.getAction();			
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another list's playback does not alter these controls.
			if(!isPlayingPlaylist()) return;
			
			if("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name. The
				// service must always send one.
				switch(PlaybackState.valueOf(state))
				{
				    case Stopped:
						if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked, unless it already shows the no_track text.
						if(statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
				        break;
				        
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkController != null) blinkController.start();
						break;
				
					case Preparing:
						if(audioService != null)
	                    	setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
						
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if(blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
						
                    default:
					{
						break;
					}
				}

				// After any state change the list is redrawn so the row marks follow the new
				// state.
				RecyclerView.Adapter r = playlistView.getAdapter();
                if(r != null) r.notifyDataSetChanged();
			}
			else if("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
    				// A missing position extra counts as 0 and shows 0:00.
    				int e = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(e);
    				setTimeText(TimeFormatter.format(e));
				}
				else
				{
    				int e = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
    				setTimeText(TimeFormatter.format(e));				
				}
			}
			else if("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				/* If the extra is empty, set the track title to the no_track String.
				 * If not, set the track title to the text, unless playback has stopped.
				 */
				String s = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. After a stop a late text update is blanked, so the
				// old title does not come back.
				if(s == null || s.length() == 0) s = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					s = "";
				setTrackTitle(s);
			}
			else if("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
			{
				/* Display the error from the service. */
				String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if(errorMessage != null) setTrackTitle(errorMessage);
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
	
	/**
	 * Runs through the playlist off the main thread and brings the cache records into line with
	 * the files on disk and the service state. The activity field must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
	{
		Radio97556 activity;
		
		@Override
		protected Object doInBackground(Object... param)
		{
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked, and false is
			// returned.
			if(activity.playlist == null || activity.audioCacheService == null)
			{
				if(activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}

				return changed;
			}
			
			boolean cachingEnabled = NetworkState.isCachingAllowed();
			boolean downloadingAllowed = NetworkState.isDownloadAllowed();
			if(activity.audioService != null)
			{
				boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another list, no item counts as current. Every PLAYING or
				// STREAMING mark in this list is then reset to STOPPED.
				AudioItem c = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int n = activity.playlist.size();
				for(int i = 0; i < n; i++)
				{
					// A cancelled task stops between items. Changes made so far are kept.
					if(isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if(item == null) continue;
					String uri = item.uri;
					boolean isCurrent = item.isSameTrack(c);
					if(activity.audioCacheService.isItemAvailable(uri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if(cacheItem.completed)
						{
							/* If the cache item is marked complete, but the cached file
							 * is missing, mark it not complete.
							 */
							boolean mustRepair = !cachingEnabled || activity.audioCacheService == null
								|| cacheItem.fileName == null || cacheItem.fileName.length() == 0
								|| !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists(); 
							// A record marked complete is reset when caching is off, it has no
							// path, or its file no longer exists.
							if(mustRepair)
							{
								activity.audioCacheService.setItemCompleted(uri, false);
								changed = true;
							}
						}
						else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							/* Mark downloaded items complete if their file exists. */
							boolean exists = cachingEnabled && activity.audioCacheService != null
								&& cacheItem.fileName != null 
								&& cacheItem.fileName.length() > 0
								&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
							// A DOWNLOADED record becomes complete only if its file exists.
							// Otherwise it returns to NONE, so the download can be requested
							// again.
							if(exists)
								activity.audioCacheService.setItemCompleted(uri, true);
							else activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
							changed = true;
						}
						
						CacheItem.CacheState state = cacheItem.state;
						// Queued downloads are requested again only while the network allows
						// downloads, and never for streams.
						if(downloadingAllowed && state == CacheItem.CacheState.QUEUED)
						{
							/* Re-request queued downloads. */
							if(item.isDownloadable() && !item.type.isLiveStream())
								activity.audioCacheService.requestDownload(item.uri);
						}
						else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
						{				
							/* Tracks that are no longer being played are marked stopped. */
							if(!samePlaylist || !isCurrent)
							{
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
			    	
					/* For the current track of the service's playlist, store its playback state. */
					if(!samePlaylist || !isCurrent) continue;
					// Only the current track of the service's list gets a live state. A stopped
					// service leaves its record unchanged and sets no change.
					if(activity.audioService.isPlaying())
					{
						if(activity.audioService.isStreaming())
							activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
						else activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
					}
					else if(activity.audioService.isPaused())
						activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
					else continue;
					changed = true;
				}
			}
			else
			{
				// Without the audio service only the file checks run. Playing marks are left as
				// they are.
				int n = activity.playlist.size();
				for(int i = 0; i < n; i++)
				{
					if(isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if(item == null) continue;
					String uri = item.uri;
					if(!activity.audioCacheService.isItemAvailable(uri)) continue;
					CacheItem cacheItem = activity.audioCacheService.getItem(uri);
					CacheItem.CacheState state = cacheItem.state;
					if(cacheItem.completed)
					{
						/* If the cache item is marked complete, but the cached file
						 * is missing, mark it not complete.
						 */
						boolean mustRepair = !cachingEnabled || activity.audioCacheService == null
							|| cacheItem.fileName == null || cacheItem.fileName.length() == 0
							|| !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists(); 
						if(mustRepair)
						{
							activity.audioCacheService.setItemCompleted(uri, false);
							changed = true;
						}
					}
					else if(state == CacheItem.CacheState.DOWNLOADED)
					{
						/* Mark downloaded items complete if their file exists. */
						boolean exists = cachingEnabled && activity.audioCacheService != null
							&& cacheItem.fileName != null 
							&& cacheItem.fileName.length() > 0
							&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
						if(exists)
							activity.audioCacheService.setItemCompleted(uri, true);
						else activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
						changed = true;
					}
				}
			}
			
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean b = (Boolean)result;
			// The adapter is redrawn only when a record changed and the task was not cancelled.
			if(!isCancelled() && b && activity.playlistView != null)
			{
				RecyclerView.Adapter r = activity.playlistView.getAdapter();
				if(r != null) r.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * This receives notifications from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// LOADED and EXPANDED adopt the list the manager holds in memory. NOT_LOADED means no
			// saved file was accepted, so the list is expanded from the resource arrays instead.
			if("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced below, so it checks whether the
				// service was playing the old list, or had none. Only then is the service switched
				// to the newly loaded list.
				boolean b = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
		        // Repeat and shuffle are re-read from preferences on every load, so settings
		        // stored inside the loaded file are ignored.
		        RepeatMode repeatMode = getRepeatMode();
		        ShuffleMode shuffleMode = getPlaylistMode();
		    	Playlist pl = Radio97556_PlaylistManager.getCurrentPlaylist();
		    	if(pl != null)
		    	{
		    		playlist = pl;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
			
		    		/* Carry the service's current track and state over to the loaded playlist. */
		    		syncWithServicePlaylist(playlist);

		    		refreshPlaylistView();
		    		// A loaded list is saved again straight away. The PLAYLIST_EXPANDED branch
		    		// does not save, because expandPlaylist already asks the manager to
		    		// SAVE_AFTER_EXPANDING.
		    		savePlaylist();
		    		if(b)
		    		{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 3;
		    		}
		    		updatePlaybackUi();
		    		if(audioService != null && isPlayingPlaylist() &&
		    			audioService.getState() == PlaybackState.Paused)
		    		{
		            	if(blinkController != null) blinkController.start();
		            }
		    	}
		    	return;
			}
			
			else if("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				/* The playlist file was not found, so start expanding it. */
				expandPlaylist();
			}
			
			else if("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean b = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
		    	RepeatMode repeatMode = getRepeatMode();
	    		ShuffleMode shuffleMode = getPlaylistMode();		        
		    	Playlist pl = Radio97556_PlaylistManager.getCurrentPlaylist();
		    	if(pl != null)
		    	{
		    		playlist = pl;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		
		    		/* Carry the service's current track and state over to the expanded playlist. */
		    		syncWithServicePlaylist(playlist);
		    		
		    		refreshPlaylistView();
		    		if(b)
		    		{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 3;
		    		}
		    	}
				// The animation stops even when the manager has no playlist, so a failed expansion
				// does not leave the refresh icon spinning.
				stopRefreshAnimation(); 
		    	return;
			}
			
			else if("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			
			else if("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if(statusString == null) return;
				// valueOf throws on any status name that is not a PlaylistStatus. Only
				// ERROR_EXPANDING stops the refresh animation; other errors leave it spinning.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch(status)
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

	/**
	 * This activity receives this broadcast from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
			{				
			}
		}
	}
	
	/**
     * Called before the options menu is shown.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when the activity is no longer visible.  Removes registrations for
	 * broadcast receivers, and unbinds from the service if it is bound.
	 * @see android.app.Activity#onStop()
	 */
    @Override
	public void onStop()
	{
		// After the superclass call, the playlist is saved only when the manager is not saving or
		// expanding, so this save does not race that work.
		super.onStop();

    	/* If applicable, save the playlist as it was when we stopped. */
        if(playlistExpandable && !Radio97556_PlaylistManager.isSavingOrExpanding(this))
        	savePlaylist();

    	/* Stop the cache update task if it is running. */
		if(cacheTask != null)
		{
			// The cache task is cancelled so it cannot update the list after the activity stops.
			cacheTask.cancel(true);
			cacheTask = null;
		}
    	
    	/* Unbind from the audio service, if bound or binding. */
        if(audioBound || bindRequested)
        {
        	// bindRequested is reset with audioBound, so the next onStart binds again.
        	unbindService(playerConnection);
        	audioBound = false;
        	bindRequested = false;
        }
        
        /* Unregister the broadcast receivers, if set. */
        if(audioReceiver != null)
        {
            // Receivers are nulled after unregistering, so onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if(playlistReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        

        /* Stop the progress updater; onStart starts it again. */
        if(seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if(timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

        /* Clear the references to the views. */
        if(trackTitleView != null) trackTitleView = null;
        // Views are looked up again after restart because the cached fields are cleared.
        if(seekBar != null) seekBar = null;
        stopRefreshAnimation();
	}
    
    @Override
    public void onDestroy()
    {
    	// The pending lookup is cancelled so its result is never posted to a destroyed activity.
    	if(trackTask != null)
    	{
    		trackTask.cancel(true);
    		trackTask = null;
    	}
    	trackItem = null;
    	if(blinkController != null) blinkController.stop();
    	audioService = null;
    	super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /* Records that the configuration is changing, as from an orientation change. */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
    	// Set only on a configuration change. onPause clears it again.
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();    	
	}
    
    @Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    public void onResume()
    {
    	super.onResume();   	
    }
	
	void updatePlaybackUi()
	{
        /* If the audio service exists and plays the playlist shown here, show the
	     * track title and position, and start the progress updater if playing.
	     */
        if(audioService != null && isPlayingPlaylist())
        {
        	// With no track the time reads 0:00 and no updater is posted.
        	if(audioService.hasCurrentTrack())
        	{
	        	if(trackTitleView == null)
	        		setTrackTitle(audioService.getNowPlayingText());
	        	
	        	// -1 means no position and shows 0:00.
	        	int e = audioService.getPosition();
	        	setTimeText(e != -1 ? TimeFormatter.format(e) : "0:00");
				if(audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
        	}
        	else
        	{
        		setTimeText("0:00");
        	}
        	
        	/* Show play/pause state */
        	updatePlayPauseButtons(audioService.isPlaying());
	    }
	 }
	
	/**
	 * Sets the time text view showing the playback position.
	 * 
	 * @param text The text to set.
	 */
	private void setTimeText(String text)
	{
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) timeCurrentView.setText(text);
	}
	
    /**
     * Displays a small popup Toast message.
     * @param text The text of the message.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            // One Toast is reused, so quick toggles replace the text instead of queueing messages.
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private void loadPlaylist(long maxAge)
    {
		Intent i = new Intent("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.action.LOAD",
			null, this, Radio97556_PlaylistManager.class);
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
    }
    
    private void savePlaylist()
	{
		Intent i = new Intent("com.galravik.unitedkingdomradio.Radio97556.PlaylistManager.action.SAVE",
			null, this, Radio97556_PlaylistManager.class);
		i.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves whatever list it holds in memory, so it is given this one first.
		Radio97556_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
    
    /**
     * Copies the current track and playback state of the service's playlist into a newly
     * loaded playlist and hands that playlist to the audio service.
     * 
     * @param newPlaylist The playlist that was just loaded or expanded.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
    	// Callers assign the playlist field before calling, so here playlist and newPlaylist are
    	// the same object. With no service bound, nothing is carried over.
    	if(audioService == null || newPlaylist == null) return;
    	Playlist current = audioService.getPlaylist();
    	if(current != null)
    	{
    		Playlist.checkState();
    		// When the service still holds a different but matching list, the current track is
    		// moved across by index. A list that does not match keeps its own current index and is
    		// not handed to the service.
    		if(!current.equals(playlist))
    		{
    			if(!current.isSamePlaylist(newPlaylist)) return;
    			int index = current.getCurrentIndex();
    			// The service's stored index is trusted only if it still points at the item the
    			// service reports as current. Otherwise the item is looked up in the new list,
    			// first as an item and then by URI. -1 means not found.
    			if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
    			{
    				AudioItem item = audioService.getCurrentItem();
    				if(item != null)
    				{
    					index = newPlaylist.indexOf(item);
    					if(index == -1) index = newPlaylist.indexOfUri(item.uri);
    				}
    				else index = -1;
    			}
    			// An index that is not found or out of range leaves the new list's current index
    			// unchanged.
    			if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
    		}
    		// The playback state is copied whenever the service has any playlist, so the list view
    		// shows playing or paused marks at once.
    		newPlaylist.playbackState = audioService.getState();
    	}
    	// The service always ends up holding the new list, even when it had no playlist before.
    	audioService.setPlaylist(newPlaylist);
    	audioService.playerType = 3;
    }

    /**
     * Shows the pause button while this playlist is playing, and the play button otherwise.
     * 
     * @param isPlaying True if the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	// Pause shows only when the service is playing this activity's list. Any other list leaves
    	// Play visible.
    	boolean showPause = isPlaying && isPlayingPlaylist();
    	
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
            if(showPause)
            {
    			playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
		}
    }
    
    /**
     * Returns true if the service is playing the playlist shown in this activity.
     * 
     * @return True if the service's playlist matches this playlist.
     */
    private boolean isPlayingPlaylist()
    {
    	// matches compares list contents, not identity, so a reloaded copy of the same list
    	// counts.
    	return audioService != null && this.playlist != null &&
    		this.playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Returns true if the app may write system settings, which is needed to set
     * ringtones on Android 6.0 and later.
     * 
     * @return Returns true if the app can write Settings.
     */
    private boolean canWriteSettings()
    {
    	// Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so no prompt is
    	// needed.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
    	else return true;
    }
    
    /**
     * Displays a dialog prompting for permission to write settings in order to write a ringtone.
     * 
     * @param newPendingRequestType The type of request, to launch once permission is granted.
     * @param newPendingSoundType The playlist position of the track to set.
     */
    private void requestWriteSettings(final int newPendingRequestType, final int newPendingSoundType)
    {
    	// The position is stored in pendingSoundType so it survives the trip through the system
    	// settings screen.
    	pendingRequestType = newPendingRequestType;
    	pendingSoundType = newPendingSoundType;
		String message = getString(R.string.write_settings_permission_request);
    	DialogInterface.OnClickListener accepted = new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only BUTTON_POSITIVE opens the settings screen. Any other button drops the
				// pending request.
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI must name this app's own package, or the settings screen
						// shows the wrong app.
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, 50);
						break;
						
					default:
						pendingRequestType = -1;
						pendingSoundType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingSoundType = -1;
			}
		};

		showConfirmDialog(message, accepted, canceled);
    }
    
    /**
     * Asks for permission to write to external storage, or sets the sound if permission
     * is already granted.
     * 
     * @param newPendingRequestType The type of request, to launch once permission is granted.
     * @param newPendingSoundType The playlist position of the track to set.
     */
    private void requestStoragePermission(final int newPendingRequestType, final int newPendingSoundType)
    {
        // The pending values are stored before any dialog or system prompt. Dialog callbacks,
        // onActivityResult and onRequestPermissionsResult read them later.
        pendingRequestType = newPendingRequestType;
        pendingSoundType = newPendingSoundType;

    	// The request type 1, 2 or 3 doubles as the permission request code.
    	// onRequestPermissionsResult switches on it to pick ringtone, notification or alarm.
    	if(ContextCompat.checkSelfPermission(
    		this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		!= PackageManager.PERMISSION_GRANTED)
        {
    		/* Explain the need for the permission first, if the system asks for it. */
    		if(ActivityCompat.shouldShowRequestPermissionRationale(this,
        			android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
    		{
        		String message = getString(R.string.file_save_permission_request);
        		DialogInterface.OnClickListener accepted = new DialogInterface.OnClickListener()
        		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// This reads the field at click time rather than the argument. A
								// cancel or second request in between changes which sound type is
								// requested.
								ActivityCompat.requestPermissions(Radio97556.this,
            						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            						pendingRequestType);
								break;
								
							default:
								pendingRequestType = -1;
								pendingSoundType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingSoundType = -1;
					}
				};
				
				showConfirmDialog(message, accepted, canceled);
    		}
    		else
    		{
    			/* No explanation is needed, so start the permission request process. */
    			ActivityCompat.requestPermissions(this,
        			new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, newPendingRequestType);
    		}
        }
    	else
    	{
    		/* Permission is already granted, so set the sound now. */
    		switch(pendingRequestType)
    		{
    			// A type outside 1 to 3 does nothing, and the pending values are cleared below
    			// either way.
    			case 1: /* ringtone */
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
    			case 2: /* notification */
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
    			case 3: /* alarm */
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                    break;
    		}
    		pendingRequestType = -1;
            pendingSoundType = -1;
    	}
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener accepted,
    	DialogInterface.OnCancelListener canceled)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        	.setPositiveButton(android.R.string.ok, accepted)
            .setNegativeButton(android.R.string.cancel, accepted)
            .setOnCancelListener(canceled)
            .create().show();
    }
        
    /**
     * Returns true if external storage is mounted with read/write access.
     * 
     * @return True if external storage is available.
     */
    private static boolean isExternalStorageMounted()
    {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /* Starts the refresh animation, or remembers to start it once the menu item exists. */
    private void startRefreshAnimation()
	{
		// With no menu item yet, refreshSpinning records that the animation should start once
		// onCreateOptionsMenu finds the item. The flag is saved across recreation.
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else refreshSpinning = true;
	}
	
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Stopping always clears the deferred start, even without a menu item.
		refreshSpinning = false;
	}
	
	// Apply the toolbar colors to the player controls.
    private void applyToolbarColors(int tintColor)
    {
        // If the inbound toolbar tint is -1, take it from the toolbar theme.
        if(tintColor == -1)
        {
            // A tint of -1 is taken from the toolbar theme. If the attribute does not resolve,
            // toolbarTint keeps its previous value.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);    	
            if(resId != 0)
            {
            	tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            	toolbarTint = tintColor;
            }
        }
        else
        {
            toolbarTint = tintColor;
        }
        
        // The accent color is either the toolbar tint, or a different color if specified
        // in the theme.
        accentColor = toolbarTint;
        // The accent defaults to the tint unless the toolbar theme supplies its own.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);    	
        if(resId != 0)
        {
        	accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarTint);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        // SRC_IN recolours only the icon's opaque pixels, so the button shapes are kept.
        if(iv != null) iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) tv.setTextColor(toolbarTint);
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) tv.setTextColor(toolbarTint);
        iv = (ImageView)findViewById(R.id.stop);
        if(iv != null) iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
}
