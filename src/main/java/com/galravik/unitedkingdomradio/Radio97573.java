/*
 * Runs one radio station's player screen: a playlist list plus play, pause and stop controls that
 * drive a bound AudioService, with an optional AudioCacheService for downloads. onCreate either
 * builds the playlist from resource arrays or asks Radio97573_PlaylistManager to load or expand
 * it, and PlaylistManagerReceiver installs the result and hands it to the service. onStart binds
 * the player and registers the receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters, so the two must stay paired. A pending auto-play is done by whichever of
 * refreshPlaylistView or onServiceConnected first finds both the playlist and the service present.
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
 * The activity passes itself to the PlaylistAdapter as both item click and context menu listener,
 * and to the player buttons as their click listener. So onItemClick, onCreateItemContextMenu and
 * onClick below are all entered from views this class wires up itself.
 */
public class Radio97573 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	///////////////////////////////////////////////////////////////////////////
	// Dialog and request codes

	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids handed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes it on every show, which is where the loading dialog starts its lookup task.
	 */
	private static final int LOADING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. Runtime
	 * permission requests use the context menu group numbers 1 to 3 as their codes, so this value
	 * must stay outside that range.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean debug = true;

	///////////////////////////////////////////////////////////////////////////
	// Private members

	// The recycler view that shows the items on the playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no station name is chosen yet. onCreate replaces it with the StationNames default,
	 * and both share actions use it to build the fallback text when no track text is available.
	 */
	int stationNameResId = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared once the
	 * service connection or refreshPlaylistView has had the chance to start track 0.
	 */
	private boolean autoPlayPending;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle audioCacheState;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called. onStart checks both so a bind still in flight is not repeated, and
	 * onStop unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	// UI elements of the player controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the options menu has created
	 * refreshMenuItem. onCreateOptionsMenu replays the request, and the flag is saved with the
	 * instance state so the spinner survives recreation.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * One Toast is created lazily and reused, so a new message from showToast replaces the text of
	 * the toast on screen instead of queuing another one.
	 */
	private Toast toast = null;

	// Track to play once the playlist is available
	private int autoPlayTrackIndex = -1;

	// Flags controlling what shows up in the context menu
	private boolean ringtoneAllowed = false;
	/**
	 * While these flags are false, onCreateItemContextMenu adds no ringtone, notification or alarm
	 * entry, and onContextItemSelected ignores those groups.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
	 * clears it. It is saved with the instance state and also makes onCreate pass a zero max age
	 * to the playlist load.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;

	// Current playlist
	private Playlist playlist;

	// Track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Text shown as the track title
	private String statusText;

	/**
	 * URI of the last stream whose status lookup failed with a request or not-a-status-page error.
	 * isNewBadHtml compares against it so that stream is not queried again, and it is kept across
	 * recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	// Track whose info is being fetched
	AudioItem pendingTrack;
	/**
	 * The running lookup for pendingTrack. Both are cleared together when the lookup ends, is
	 * cancelled or fails, and onSaveInstanceState stores pendingTrack so a recreated activity
	 * treats the lookup as still wanted.
	 */
	TrackInfoTask trackInfoTask;

	// Pending permission request
	private int pendingRequestCode = -1;
	/**
	 * Which context menu action and which track wait on a permission grant. -1 in either means
	 * nothing is pending, and the grant, denial and cancel paths reset both.
	 */
	private int pendingTrackIndex = -1;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once by onCreateDialog, then read by onPrepareDialog to fill the fields and by
	 * onSaveInstanceState to capture the scroll position.
	 */
	private View trackInfoView;

	// Toolbar colors
	private int toolbarColor;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	/**
	 * Bound to the thread that creates the activity, so posted runnables run on the UI thread even
	 * when a track info callback arrives from elsewhere.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;

	///////////////////////////////////////////////////////////////////////////
	// Service connections

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Every later use checks audioService for null, so an empty service reference leaves
			// the screen acting as if no service were connected.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// The title, time and play/pause buttons are synced first, so the controls match what
			// the service is already doing before any playlist is swapped or playback is
			// requested.
			syncPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Both sides must exist to reconcile. If the service already holds a non-empty copy of
			// the same playlist, that copy, with its current index and state, replaces the
			// activity's; if the service holds none or an empty one, it receives the activity's
			// playlist.
			if (playlist != null && audioService != null) {
				// Pick up any updates to the playlist
				Playlist updatedPlaylist = audioService.getPlaylist();
				if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(updatedPlaylist)) {
						playlist = updatedPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(updatedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent wins over the plain auto-play of track
				// 0. Both flags are cleared, so playback is requested only once per launch, and
				// only as refreshPlaylistView allows it.
				boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so auto-play is allowed when the service is stopped,
				// or when it is paused on some other playlist. Example: paused on this same
				// playlist gives false, so the paused track is not restarted from the list.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isMatch;
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, and the null checks
			// elsewhere guard the other uses.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is made active first, and then the station's own cache file is
			// merged into the cache service and deleted.
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97573_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheState = null;
		}
	};

	// Blinks the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Starts false, so the first tick hides the time and the next shows it; each tick flips
		// the view, which gives the blink while the timer runs.
		private boolean visible;

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				visible = !visible;
			}
		}

	});

	// Updates the seek bar and time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself one second later only while the service reports playing, so
			// updates stop on pause or stop and a new schedule comes from syncPlaybackUi. A
			// position of -1 means none is known and shows "0:00". With a seek bar the next run is
			// posted on it, otherwise on the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// AndromoActivity methods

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
		return getString(R.string.Radio97573_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int color1, int color2) {
		// -1 means no swatch colour was found, so the controls keep their background. color2 goes
		// on to applyToolbarColors, where -1 likewise falls back to the toolbar theme's text
		// colour.
		if (color1 != -1) {
			toolbarColor = color1;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(color2);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	// Parent checker

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public String [] getParentClassNamesArray() {
		return this.getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// One static checker is shared by every instance of this screen.
		return parentChecker.isReachable(this, "material");
	}

	///////////////////////////////////////////////////////////////////////////
	// onCreate() lifecycle function

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers, and onStop unregisters, all three receivers
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97573_activity_title);

		// Inflate the player controls into the ViewStub
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the radio controls layout; a null inflate result hides the area
		// instead.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated layout keep its own root id.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play button
		if ( playButton == null ) {
			// Each button is looked up once and routed to onClick; a layout without one of them
			// leaves that button unset while the other lookups still run.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		// Stop button
		if ( stopButton == null ) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}

		// The playlist view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// No null check here: the layout must contain the recycler view, and refreshPlaylistView
		// attaches the adapter once a playlist exists.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( stationNameResId == -1) {
			stationNameResId = StationNames.getDefaultId(this);
		}

		// If there's a saved instance state, restore our members from it
		boolean restoringTrackInfo;
		// A non-null bundle means recreation. A pending track counts as restoring track info even
		// if its dialog never opened, which later makes the playlist load pass a zero max age
		// instead of one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Pending track
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}

			// Track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is written back at once, so it shows before the service
				// reconnects and syncPlaybackUi runs.
				setTrackTitle(statusText);
			}

			// Should the refresh action start when the menu item is available?
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Is the refresh action needed?
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Can the playlist be expanded?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		boolean fromNotification;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// The explicit auto-play track is read only on a fresh launch; after recreation it
			// stays -1, so turning the device does not replay the chosen track.
			autoPlayTrackIndex = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Examples: a fresh launch from the launcher gives true, a launch from the playback
		// notification gives false, and any recreation gives false, so only the first case may
		// start track 0.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// Is the playlist loading or expanding? If not...
		if (!Radio97573_PlaylistManager.isLoadingOrExpanding(this)) {

			// Is the playlist expandable?
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio97573_track_types,
					R.array.Radio97573_track_files);

			// If it is expandable then load it (at most one day old unless track info is being restored)
			if (playlistExpandable) {
				// An expandable playlist is loaded through the playlist manager service, so the
				// refresh item is kept to show progress. The age limit is 86,400,000 ms, one day,
				// unless the track info dialog is showing or being restored, in which case 0 is
				// passed.
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}

			// Otherwise build it from the resources
			else {
				// Without expansion the playlist is built synchronously from the four resource
				// arrays, with shuffle taken from the saved preference and repeat off, and is
				// shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio97573/radio_playlist_468639_504518_97573";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio97573_track_files,
						R.array.Radio97573_track_titles,
						R.array.Radio97573_track_descriptions,
						R.array.Radio97573_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getDefaultPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}

		// The playlist is loading or expanding
		else {
			// On a fresh start the expandable check has to be made here; after recreation both
			// flags already came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97573_track_types,
						R.array.Radio97573_track_files);
			}

			// Only an expansion in progress shows the spinner; a plain load leaves it hidden.
			if (Radio97573_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdContainerView =
				(LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdContainerView);

		// Get the current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation at creation is recorded in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Uses the toolbar theme's text colour until onToolbarSwatchReady supplies a swatch
		// colour.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the share text for one item. Example: title "Song", empty album, artist "Band" and
	 * year "1999" give "Song (Band, 1999)"; a shareable uri adds a space and the uri; the whole is
	 * wrapped in the listening_to string. An empty result is returned as "" without wrapping.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitle = "";
		if ( item == null ) {
			trackTitle = "";
		}
		else if ( item.title != null && item.title.length() > 0 ) {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if ( !hasAlbum && !hasArtist && !hasYear ) {
				trackTitle = item.title;
			}
			else {
				trackTitle = item.title + " (";
				if ( hasAlbum ) {
					trackTitle += album;
				}
				if ( hasArtist ) {
					if ( hasAlbum ) {
						trackTitle += ", ";
					}
					trackTitle += artist;
				}
				if ( hasYear ) {
					if ( hasAlbum || hasArtist ) {
						trackTitle += ", ";
					}
					trackTitle += year;
				}
				trackTitle += ")";
			}
			// The uri is added only for items whose uri is shareable, and the separating space
			// only when text already precedes it.
			if ( item.hasShareableUri() ) {
				if ( trackTitle.length() > 0 ) {
					trackTitle += " ";
				}
				trackTitle += item.uri;
			}
		}
		else if ( item.uri != null && item.uri.length() > 0 ) {
			// Without a title, the uri alone is used. A null item or empty fields give an empty
			// text, so the callers fall back to the station name.
			trackTitle = item.uri;
		}
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the screen comes back, an expandable playlist is refreshed by its manager status:
		// an expanded one is expanded again, a saved one is reloaded with the one-day age limit,
		// and any other status is left alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio97573_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Set the player type from shared preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			// Marked before binding so a second onStart before the connection arrives does not
			// bind again. The PLAYER_TYPE extra uses the same value this class writes to
			// audioService.playerType.
			bindRequested = true;
			Intent startIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio Service Broadcast Receiver
		if (audioServiceReceiver == null) {
			// Covers state, now-playing text, position, track and error broadcasts from the audio
			// service; AudioServiceReceiver drops all of them unless the service is playing this
			// screen's playlist.
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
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

		// Ringtone Broadcast Receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist Broadcast Receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs even before the connection arrives; with no service it does nothing, and
		// onServiceConnected calls it again.
		syncPlaybackUi();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id ) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in a field because the builder gives no other handle on
			// it; onPrepareDialog fills it on every show.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Both closing paths clear showingTrackInfo, so a later recreation
							// does not treat the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case LOADING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling aborts the running lookup and removes the dialog so the next showDialog
			// builds a fresh one; with no task running, a cancel does not remove it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(LOADING_TRACK_INFO_DIALOG);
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
		switch ( id ) {
		case TRACK_INFO_DIALOG:
			// Each of the five field blocks below follows one rule: a non-empty value shows its
			// heading, divider line and text, while null or empty hides all three. The title
			// always shows, with a placeholder string when it is empty.
			if ( showingTrackInfo && trackInfoView != null ) {
				// Title
				TextView tv =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading =
					trackInfoView.findViewById(R.id.artist_heading);
				View line =
					trackInfoView.findViewById(R.id.artist_line);
				tv =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading =
					trackInfoView.findViewById(R.id.album_heading);
				line =
					trackInfoView.findViewById(R.id.album_line);
				tv =
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading =
					trackInfoView.findViewById(R.id.year_heading);
				line =
					trackInfoView.findViewById(R.id.year_line);
				tv =
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				line =
					trackInfoView.findViewById(R.id.shoutcast_line);
				tv =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading =
					trackInfoView.findViewById(R.id.description_heading);
				line =
					trackInfoView.findViewById(R.id.description_line);
				tv =
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text is laid out;
							// trackInfoScrollY is the position saved across recreation, or 0 for
							// new info.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case LOADING_TRACK_INFO_DIALOG:
			{
				// Preparing the loading dialog is what starts the lookup. The track is copied to a
				// final local so the callbacks below still see it after pendingTrack is cleared.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if ( track.type.isLiveStream() ) {
						// A live stream is queried only if its uri differs from the last one that
						// failed; a known failing stream goes straight to the info dialog with
						// empty info.
						if (isNewBadHtml(track.uri)) {
							StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
								@Override public void onResolved(TrackInfo2 info) {
									showTrackInfo(track, info);
								}

								@Override public void onError(String url, int code) {
									// A stream that cannot be reached (-1) or answers no status
									// page (-3) is remembered and not queried again.
									if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
										lastBadHtml = url;
									}
									// The lookup ends with the error toast.
									trackInfoTask = null;
									pendingTrack = null;
									new Radio97573ToastTask(Radio97573.this).run();
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{track.uri});
						}
						else {
							showTrackInfo(track, TrackInfo2.empty());
						}
					}
					else {
						// The tags are shown by the station's own tag callback.
						TrackInfoCallback callback = new Radio97573TrackInfoCallback(this, track);
						// Bundled assets are opened relative to the playlist folder: folder
						// "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
						// uses the uri as is. Other tracks are read by FileInfoTask from their
						// uri.
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String trackUri = track.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if ( audioFolder != null && !"".equals(audioFolder) ) {
									trackUri = audioFolder + "/" + trackUri;
								}
								AssetFileDescriptor afd = getAssets().openFd(trackUri);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// When the asset cannot be opened, the lookup fields are cleared
								// and the info dialog still opens with empty info, posted to the
								// main handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(track, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else {
							FileInfoTask fileTask = new FileInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{track.uri});
						}
					}
				}
				else if (mainHandler != null) {
					// With no pending track there is nothing to fetch, so the dialog is removed in
					// a posted runnable, after this preparation returns.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(LOADING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
		}
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		// The lookup fields are cleared at once on the calling thread, while all view work is
		// posted to the main handler.
		trackInfoTask = null;
		pendingTrack = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(LOADING_TRACK_INFO_DIALOG);

					// TrackInfo2.empty() is compared by identity, so only real stream info adds
					// the song title and the listener block. Example: item title "Station" and
					// song "Tune" give "Station", a blank line, then "Tune"; an empty song title
					// leaves just "Station".
					if (info != null && info != TrackInfo2.empty()) {

						String nl = System.getProperty("line.separator");
						if ( info.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// The block starts with the online or offline line, picked by a non-zero
						// status, then one line each for current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString((info.status != 0) ?
								R.string.metadata_status_online
								: R.string.metadata_status_offline);
						trackInfoShoutcast += nl
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners);
						trackInfoShoutcast += nl
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners);
						trackInfoShoutcast += nl
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners);
						trackInfoShoutcast += nl
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so the dialog hides them; the
					// description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri other than the last failing one; while lastBadHtml is still
	 * null, every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Pause shows only when playing and the service's playlist is this screen's; otherwise
		// play shows. Example: with the service playing another playlist, isPlaying true still
		// shows the play button here.
		boolean isVisibleState = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isVisibleState) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isVisibleState) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {

		// Stored even when the view is missing, so onSaveInstanceState and the Stopped handling
		// see the last title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * One click listener serves OK and Cancel, so callers tell them apart by the which argument;
	 * dismissing with back or outside the dialog reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending fields are set first because the rationale dialog and the permission result
	 * callback read them later. If the permission is already held, the stored code picks the sound
	 * type at once (1 ringtone, 2 notification, 3 alarm) and both fields are reset.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, the user sees it first; OK requests the
			// permission, and any other answer drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission
									ActivityCompat.requestPermissions(Radio97573.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission has already been granted
			switch (pendingRequestCode) {
			case 1:
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * WRITE_SETTINGS cannot be asked for in a runtime dialog, so OK opens the system screen for
	 * this package; onActivityResult then checks the grant and continues with the storage
	 * permission using the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Remember the request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// WRITE_SETTINGS has to be granted on the system settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
		});
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given age limit; the
	 * outcome comes back through PlaylistManagerReceiver as a loaded, not-loaded or error
	 * broadcast.
	 */
	private void startPlaylistLoad(long maxAgeInMillisecs) {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.action.LOAD",
				null, this, Radio97573_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97573_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * Expansion starts from a fresh base playlist, placed in the manager's static slot before the
	 * service starts, plus the four resource array ids. The manager is told to save after
	 * expanding, and the spinner stays until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio97573_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio97573/radio_playlist_468639_504518_97573";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio97573_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97573_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97573_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97573_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97573_track_types);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97573_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as its listeners; later calls only swap
		// its playlist, so the list keeps the same adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97573);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position
		restoreListPosition();

		// Auto-play
		if ( playlist != null && audioService != null ) {
			// Runs only once both the playlist and the service exist; otherwise onServiceConnected
			// handles auto-play. An explicit track index wins and is cleared, and either way
			// autoPlayPending ends false, so at most one auto-play happens per launch.
			if ( autoPlayTrackIndex >= 0 ) {
				boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped()
					|| audioService.isPaused() && !isMatch ) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex  = -1;
			}
			else {
				if ( !autoPlayPending ) {
					return;
				}
				boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped()
					|| audioService.isPaused() && !isMatch ) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE, apart from the
		// per-activity preferences that store the list position.
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored name must match a ShuffleMode constant, since valueOf rejects anything else. With
	 * nothing stored, the mode comes from the current playlist, then from the service, and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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

	private Playlist.RepeatMode getDefaultRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// Repeat falls back straight to OFF when nothing is stored; it does not look at the
		// playlist or the service.
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The mode is written to both the activity's playlist and the service's copy, since they may
	 * be different objects, and committed synchronously so the next getDefaultPlaylistMode reads
	 * it back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as the shuffle mode, except the service is updated through its own setter.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Activity-private preferences; with nothing saved the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, and NO_POSITION, as with an empty list, is
			// stored as 0. The playlist's playback state and current index are saved alongside it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// False whenever either side is missing, which also makes the broadcast receiver and the
		// UI sync ignore the service.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Devices before API 23 need no grant; from API 23 the user must allow it on the settings
	 * screen.
	 */
	private boolean canWriteSettings() {
		boolean canDo;
		// API 23 (android 6) and above requires that this be granted by the user
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canDo = Settings.System.canWrite(this);
		} else {
			canDo = true;
		}
		return canDo;
	}

	// True when the cached file for the given key exists
	private boolean isCachedFilePresent(String cacheKey) {
		// A cached file counts as present only with a bound cache service and a non-empty key
		// whose path exists on disk.
		return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
				&& new File(audioCacheService.getItemPath(cacheKey)).exists();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen the grant is checked again: when it is held and a request
		// is pending, the chain continues to the storage permission; otherwise the pending request
		// is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isPhoneCapable() {
		// Only a reported phone type of none counts as no phone; a missing telephony manager is
		// treated as a phone.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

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

	private void applyToolbarColors(int color) {

		// Use the given color or fall back to the toolbar theme's text color
		if (color == -1) {
			// -1 asks for the toolbar theme's text colour; with no toolbar theme the previous
			// toolbarTextColor is kept.
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarTextColor = color;
			}
		}
		else {
			toolbarTextColor = color;
		}

		// The accent color defaults to the text color
		toolbarAccentColor = toolbarTextColor;

		// The accent colour is taken from the toolbar theme, with the text colour as its fallback.
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
		}

		// Play button
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			// SRC_IN tints each button icon with the text colour while keeping its shape.
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title's text color
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		// Time's text color
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		// Stop button
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		default:
			// Only the three RingtoneManager types are valid; anything else throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
	 * then a phone for the ringtone type only, and each failure shows its own toast. On success
	 * the item, its folder and the type go to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type) {
		// Is external storage available? If so...
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if ( playlist != null ) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent =
								new Intent(Radio97573.this, SetRingtoneService.class);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}

	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is set on the playlist before the checks below, so the selection moves
			// even when no service is there to play it.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only for an index the adapter has an item for and with a service
		// reference; the service receives the playlist first, then a play intent carrying the
		// index.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the view makes the next syncPlaybackUi fetch the now-playing title again.
			trackTitleView = null;
			// Without a bound connection the play intent doubles as the bind intent, and the UI
			// sync then happens in onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	private void syncPlaybackUi() {
		// Acts only while the service plays this playlist. The title is refreshed only when
		// trackTitleView is null, as after onStop or playTrackAt.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if ( trackTitleView == null ) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeString);
				// Each call while playing schedules progressUpdater one second later, in place of
				// any run already scheduled.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	private void showRefreshAction() {
		// Before the menu exists the request is only remembered in progressStarted;
		// onCreateOptionsMenu calls back here once refreshMenuItem is set.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressStarted = false;
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.action.SAVE",
				null, this, Radio97573_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97573_playlist.json");
		// The playlist goes through the manager's static slot, since only the file name travels in
		// the intent.
		Radio97573_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	///////////////////////////////////////////////////////////////////////////
	// Playlist item callbacks

	@Override
	public void onItemClick(int position) {
		// Negative positions, which name no row, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids tell onContextItemSelected which action was chosen, and the item id carries
		// the list position. Track info is offered only when the position maps to an item.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always targets the playlist's current index, or 0 without a playlist, after
			// handing the playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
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
				// While the service plays this playlist, prev and next go to the service;
				// otherwise only the local selection moves and the list is redrawn, and with no
				// playlist a toast is shown.
				if (isPlayingCurrentPlaylist()) {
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
				if (isPlayingCurrentPlaylist()) {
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
				// Toggles between SEQUENTIAL and SHUFFLE from the current default mode, with a
				// toast naming the new state.
				if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
				// from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 is not a list position, so such items go to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// The track is stored before showDialog because preparing the loading dialog
					// reads pendingTrack to start its lookup.
					pendingTrack = audioItem;
					showDialog(LOADING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:
			if (ringtoneAllowed) {
				// Sound actions first need WRITE_SETTINGS; once that is held they continue to the
				// storage permission, which finally calls setRingtoneFromTrack.
				if (canWriteSettings()) {
					requestStoragePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String nowPlaying = buildNowPlayingText(audioItem);
						// An item that yields empty text falls back to the station name.
						String extraText = nowPlaying.length() == 0
								? getString(R.string.listening_to, StationNames.getName(this, stationNameResId))
								: nowPlaying;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11:
			// Download and play when done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next(). With
					// flags 0, a matching earlier PendingIntent would otherwise be returned with
					// its old extras.
					int requestCode = IdGenerator.next();
					// The play intent names the track, playlist id and manager prefix and carries
					// a pending load intent, so the service can reload this playlist and play the
					// track once the download finishes.
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio97573_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
					}
					Intent loadIntent = Radio97573_PlaylistManager.createLoadIntent(this, "Radio97573_playlist.json");
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
					if (autoplayIntent != null) {
						// With a bound cache service the download is requested directly; otherwise
						// a DOWNLOAD intent carries the same autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Plain downloads use the bound cache service when present, otherwise a
					// DOWNLOAD intent with AUTOPLAY false.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.requestDownload(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				// Reached only when the chosen row is the current track of the playlist the
				// service is playing; other rows are ignored.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track the service restarts playback and the cached progress is
				// zeroed; for any other track only the cached progress is zeroed, which needs the
				// cache service. The list is redrawn only when something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletion uses the bound cache service when present, otherwise a DELETE
					// intent.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// The pending track index is read here, so it is reset only afterwards; both fields
			// are reset whether the permission was granted or denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on leaving unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio97573_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected, and both flags
		// are reset so onStart binds again.
		if ( serviceBound || bindRequested ) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so they are looked up again after a restart, and a null
		// trackTitleView makes syncPlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause so restoreListPosition can scroll back once the adapter is set
		// again.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if ( pendingTrack != null ) {
			state.putParcelable("GettingTrackInfo", pendingTrack);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// scroll key is written and onCreate reads 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollViewLayout =
				trackInfoView.findViewById(R.id.scrollview);
			if ( scrollViewLayout != null ) {
				trackInfoScrollY = scrollViewLayout.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Track info
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Save whether or not the refresh action should start
		state.putBoolean("StartProgressWhenActionReady", progressStarted);

		// Save whether or not the refresh action is needed
		state.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save whether or not the playlist is expandable
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		state.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Stop any outstanding track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The blink timer and the progress updater are both stopped so neither touches the views
		// after destruction.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Add the share button if allowed
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( shareMenuItem != null ) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Only keep the refresh item if it's actually needed
		if (needRefreshAction) {
			// A spinner requested before the menu existed is started now that the item is known.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the refresh animation that was requested before the menu item existed
			if ( progressStarted ) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,
				menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true; cases that cannot act set it false so the superclass receives the item too.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved before expansion replaces the playlist, so the list can
			// scroll back to it.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Repeat mode option
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		// Share
		case R.id.share:
			String extraText = "";
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the current item's shareable uri. Without a current track it uses
			// the playlist's current item, and when all of this is empty it falls back to the
			// station name.
			if ( audioService != null && audioService.hasCurrentTrack() ) {
				String trackTitle = audioService.getNowPlayingText();
				if ( trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)) ) {
					extraText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.hasShareableUri() ) {
					if ( extraText.length() > 0 ) {
						extraText += " ";
					}
					extraText += currentItem.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				extraText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (extraText.length() == 0) {
				extraText = getString(R.string.listening_to,
						StationNames.getName(this, stationNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(intent);
			break;
		// Shuffle mode option
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle choices still return false, so the superclass also receives them.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// Stop
		case R.id.stop:
			if ( audioService != null ) {
				Intent stopIntent =
					new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
		// Keep playing when the user leaves
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	///////////////////////////////////////////////////////////////////////////
	// AudioServiceReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service plays this screen's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant. Preparing shows pause,
				// resets the time to "0:00" and blinks; Stopped shows play, resets and blinks;
				// Playing resumes progress and stops the blink; Paused shows play and blinks. Each
				// state then redraws the list so the rows show the new status.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseVisibility(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared unless it already shows the no_track text.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					syncPlaybackUi();
					updatePlayPauseVisibility(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}

				// Update the track status on the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
				if ( seekBar != null ) {
					// The seek bar is moved only when it was already found; the time text is
					// updated either way.
					int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no_track string; new text arriving while stopped
				// is blanked unless the title shows no_track.
				if ( nowPlayingText != null && nowPlayingText.length() != 0 ) {
					if ( audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)) ) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}

			else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	///////////////////////////////////////////////////////////////////////////
	// SetRingtoneReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}

	}

	///////////////////////////////////////////////////////////////////////////
	// PlaylistManagerReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Remember whether the audio service is playing this playlist, so we know whether
				// to replace it with the new one
				boolean audioServicePlaylistMatches =
						audioService != null
							&& (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded playlists always start with the stored repeat mode and the default shuffle
				// mode.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				// The match test is taken against the old playlist before the field is replaced,
				// and a service with no playlist also counts as matching.
				Playlist playlistDelivered = Radio97573_PlaylistManager.getLoadedPlaylist();
				if (playlistDelivered != null) {
					// Replace the existing playlist with the new one
					playlist = playlistDelivered;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track into the new
					// playlist before the list redraws, and refreshPlaylistView may then start a
					// pending auto-play.
					syncServicePlaylist(playlist);

					// Update the UI now
					refreshPlaylistView();

					// Save the playlist
					savePlaylistFile();

					// The playlist is handed to the service again when it was playing this list or
					// had none.
					if ( audioServicePlaylistMatches ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Now sync the player state
					syncPlaybackUi();
					// A paused service restarts the blink here, since syncPlaybackUi does not
					// start it.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			else if ("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Re-loading the playlist really means expanding from raw data
				expandPlaylist();
			}

			else if ("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Mirrors the loaded case but does not save here, since the expand request already
				// asked the manager to save after expanding.
				boolean audioServicePlaylistMatches =
						audioService != null
							&& (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist playlistDelivered = Radio97573_PlaylistManager.getLoadedPlaylist();
				if (playlistDelivered != null) {
					// Replace the existing playlist with the new one
					playlist = playlistDelivered;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI now
					refreshPlaylistView();

					if ( audioServicePlaylistMatches ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Regardless of the outcome, stop the refresh UI
				hideRefreshAction();

			}

			else if ("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}

			else if ("com.galravik.unitedkingdomradio.Radio97573.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus; only an expanding error stops the
				// spinner.
				String statusStr = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if ( statusStr != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	// Hands a new playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist originalPlaylist = audioService.getPlaylist();
			if (originalPlaylist != null) {
				Playlist.checkState();
				// When the service already holds the very object in playlist, no reindexing is
				// needed. A service playlist of a different identity makes the method return
				// early, and the service keeps its own.
				if (!originalPlaylist.equals(playlist)) {
					if (!originalPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The current index is kept while it still points at the service's current
					// item; otherwise the item is searched in the new playlist, first as an item
					// and then by uri. Example: the playing track was at index 4 and the new list
					// adds one row above it, so indexOf finds 5; no match leaves -1 and the index
					// untouched.
					int index = originalPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(originalPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, and the
				// service then receives the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// AudioCacheServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	///////////////////////////////////////////////////////////////////////////
	// CacheSyncTask

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Reconciles the cache entries of each playlist item with the caching and download
		 * settings in the background, returning whether anything changed so onPostExecute can
		 * redraw the list. This field must be set before execute, since doInBackground reads the
		 * playlist and both services through it.
		 */
		Radio97573 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Both settings are read once for the whole pass.
				boolean keepCached = NetworkState.isCachingAllowed();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// and isPlayingList false already keeps the state-setting branch below from
					// running.
					AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked for each item, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						if (activity.audioCacheService.isItemAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// Reconcile pinned and downloaded items with the keep cached setting
							if ( cacheItem.completed ) {
								// A completed entry stays completed only when keep-cached is on
								// and its file is on disk, otherwise its completed flag is
								// cleared. A DOWNLOADED entry becomes completed under the same
								// test, or is reset to NONE.
								if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemCompleted(uri, false);
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemCompleted(uri, true);
								}
								else {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// If downloading is on, then any QUEUED items get downloaded
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries go to the downloader only when downloads are allowed
							// and the item is a downloadable non-stream; otherwise a playing or
							// streaming state on any item but the one playing is set to STOPPED.
							if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(item.uri);
								}
							}

							// Clear playing states of items that are not playing
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& ( !isPlayingList || !isCurrentItem )) {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing item's state is set from the service on each pass: STREAMING
						// or PLAYING while playing, PAUSED while paused; a stopped service leaves
						// it as it is.
						if (isPlayingList && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}

					}
				} else {

					// Without a service only the completed and downloaded reconciliation runs;
					// items not in the cache, or whose state needs no change, are skipped before
					// changed is set.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (!activity.audioCacheService.isItemAvailable(uri)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);

						if ( cacheItem.completed ) {
							if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemCompleted(uri, false);
						}
						else {
							if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
								continue;
							}
							if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setItemCompleted(uri, true);
							}
							else {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean result = (Boolean)o;
			// A cancelled task or a false result leaves the list untouched; the result is unboxed
			// from the Boolean returned by doInBackground.
			if (!isCancelled() && result && activity.recyclerView != null) {

				// If the state changed, then tell the list view
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
