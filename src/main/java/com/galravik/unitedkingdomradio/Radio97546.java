/*
 * Shows one station's playlist in a list with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it action intents through startService. The tracks come
 * either straight from resource arrays or, when the playlist is expandable, from
 * Radio97546_PlaylistManager, which loads, expands and saves a JSON file and answers with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the service and registers three
 * receivers, and onStop undoes all of it, so service callbacks and broadcasts arrive only between
 * those two calls. The playlist field is shared with the service: when both hold the same tracks,
 * the activity adopts the service's instance so the current index and modes stay in step. A
 * context menu on each row offers track info dialogs, sharing, ringtone setting behind permission
 * prompts, and cache commands.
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

public class Radio97546 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so all instances share it; only isParentReachable reads it, always with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the managed dialogs opened with showDialog; onCreateDialog builds each one and
	 * onPrepareDialog fills it on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These three codes do double duty: they are the sound request kinds passed to requestSetSound
	 * and also the runtime-permission request codes that onRequestPermissionsResult switches on.
	 */
	private static final int RC_SET_RINGTONE = 1;
	private static final int RC_SET_NOTIFICATION_SOUND = 2;
	private static final int RC_SET_ALARM_SOUND = 3;
	/**
	 * Kept apart from the values 1 to 3 so onActivityResult can tell a return from the system
	 * write-settings screen from other results.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * Swatch colour last received in onToolbarSwatchReady, applied to the controls bar background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when no title view existed yet; it is saved in the
	 * bundle and compared with the no_track string when playback stops.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop; together with serviceBound it keeps onStart from binding
	 * twice and tells onStop whether unbindService is needed.
	 */
	private boolean serviceBinding = false;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Each of these four flags gates both the matching context menu entry in
	 * onCreateItemContextMenu and the matching handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Flipped on each blinker tick; it decides whether that tick shows or hides the elapsed time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Decides whether the tracks go through Radio97546_PlaylistManager (load, expand, save) or are
	 * built directly from resource arrays; it survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not opened from a notification; it asks to play track 0 once both
	 * the playlist and the service are available.
	 */
	private boolean autoPlayFirst;
	/**
	 * Display rotation read in onCreate; -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none; onServiceConnected or
	 * updateRecycler, whichever first has both playlist and service, plays it and resets it to -1.
	 */
	private int autoPlayIndex = -1;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Background cache reconciliation; onStop cancels it so it stops between loop iterations.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle cacheRequest;

	/**
	 * Content view of the track info dialog, inflated each time onCreateDialog builds it;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These values are what the track info dialog shows; they are saved in the bundle so a
	 * recreated activity can show the dialog again without another lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Non-null means the progress dialog belongs on screen; it
	 * is cleared on success, failure, cancel and in onDestroy.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose lookup failed, so the next request for it skips the
	 * network; volatile makes a write from any thread visible to the others.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the spinner is asked for before the refresh menu item exists; onCreateOptionsMenu
	 * applies it once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item at all.
	 */
	private boolean refreshAction;
	/**
	 * True while the track info dialog is open; it is cleared by the dialog's OK button and by
	 * cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Station used for the fallback share text; onCreate fills it from StationNames when it is
	 * still -1.
	 */
	int stationId = -1;
	/**
	 * A sound request and its list index waiting on a permission, with -1 meaning none; each
	 * success, refusal or cancel path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Reused so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity;
	 * lookup callbacks post their dialog and toast work through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Runs when the bound AudioService connects: it refreshes the controls, shares one playlist
	 * instance with the service, then starts any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries the service through serviceRef; audioService is checked for null
			// before the code below relies on it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// If the service is paused on this playlist, the elapsed time starts blinking, just as
			// a Paused broadcast would make it.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// If the service plays the same playlist (determined by comparing files)
			// use the service's instance so both stay in sync
			if (playlist != null && audioService != null)
			{
				// A service playlist that is null or empty counts as none, so the service is
				// handed this activity's playlist instead.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					// Same tracks: the activity drops its own copy and the adapter shows the
					// service's instance, so index and state changes made by the service appear in
					// the list.
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					// The service had no playlist, so it now plays from this activity's instance.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Computed after the hand-over above, so it is true whenever that else branch ran.
				// Because && binds tighter than ||, a track starts when the service is stopped, or
				// when it is paused on a different playlist; paused on this playlist leaves the
				// user's paused position alone.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayIndex >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
					// An explicit track index wins, so autoPlayFirst is cleared without playing
					// track 0.
					return;
				}

				if (autoPlayFirst)
				{
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is pointed at the shared cache file and the older
	 * per-activity file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97546_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Any pending cache request is dropped together with the connection.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Toggles the elapsed time text on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				// Flipped after the visibility is applied; starting from false, the first tick
				// hides the text and the next shows it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// It reposts itself only while the service reports playing, so the loop ends on its
			// own after a pause or stop; nothing runs without a service.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position; the text then reads 0:00, and SeekBar
					// clamps the negative progress to its minimum.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}

				// Without a seek bar only the time text is updated, and the next tick is posted on
				// the time view instead.
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Lower-casing gives "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass call comes first so the content view exists before any findViewById
		// below.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97546_activity_title);

		// The controls are inflated into the stub; View.NO_ID makes the inflated root keep the id
		// it has in radio_controls instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// A button is looked up only when the field is still empty, then this activity becomes its
		// click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultId(this);

		// True when the track info dialog was open or a lookup was in progress; either way the
		// playlist is loaded with a maximum age of 0 below.
		boolean showingMetadataDialog = false;
		if (savedInstanceState != null)
		{
			showingMetadataDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingMetadataDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup item means the progress dialog was showing, and it will be restored
			// and started again.
			if (trackInfoItem != null)
				showingMetadataDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restores the spinner and refresh item state so the menu looks the same after
			// recreation.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play extra is honoured only on a fresh launch; after a rotation the saved
			// state is present and it is ignored.
			autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A notification launch usually means playback is already running, so track 0 is not
		// started over it.
		autoPlayFirst = (savedInstanceState == null && !fromNotification);

		// When the manager is already loading or expanding, a new request is not started; its
		// broadcast will deliver the playlist.
		if (!Radio97546_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97546_track_types, R.array.Radio97546_track_files);
			if (playlistExpandable)
			{
				refreshAction = true;
				// 86,400,000 ms is 24 hours. While a dialog is being restored the age passed is 0
				// instead.
				loadPlaylist(!showingTrackInfo && !showingMetadataDialog ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built at once from the title, file, description and
				// type arrays and shown, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97546/radio_playlist_468639_504518_97546";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio97546_track_files, R.array.Radio97546_track_titles, R.array.Radio97546_track_descriptions, R.array.Radio97546_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistModeOrDefault();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				updateRecycler();
			}
		}
		else
		{
			// After recreation the saved flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97546_track_types, R.array.Radio97546_track_files);
			}

			// Expansion is still running, so the spinner must show; if the menu is not built yet,
			// showRefreshAction leaves a note for onCreateOptionsMenu.
			if (Radio97546_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display can be null, so rotation then stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97546_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch; the controls bar background then keeps its colour while the control
		// tints are still refreshed.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void savePlaylistFile()
	{
		// The manager service reads the playlist from its static setter, so setPlaylist must run
		// before startService.
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.action.SAVE", null, this, Radio97546_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97546_playlist.json");
		Radio97546_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingPlaylist()
	{
		// True only when a service is held and its playlist has the same tracks as this one; most
		// control updates and all service broadcasts are ignored otherwise.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		// Managed dialogs are built once and then cached; removeDialog discards one so the next
		// showDialog builds it fresh.
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// The view is inflated per dialog build and kept so onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlgInt, int which)
							{
								// OK and cancel both clear the flag, so a later rotation does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dlgInt)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate spinner shown while the lookup started in onPrepareDialog runs.
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (infoTask != null)
						{
							// Cancelling the dialog aborts the lookup and clears the pending item,
							// so a recreation does not start it again.
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		// Runs on every showDialog, so each section reflects the latest trackInfo fields rather
		// than the ones used when the dialog was built.
		if (dialogId == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// The title always shows, falling back to track_has_no_title when empty. The
				// artist, album, year, stream statistics and description sections each show
				// heading, divider and text only when the value is non-empty, and are otherwise
				// removed with GONE.
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved offset is applied after the current pass, once
							// the description text is in place; the offset comes from
							// onSaveInstanceState or is 0 for a new lookup.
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			// Showing the progress dialog starts the lookup for trackInfoItem. Live streams use
			// StreamInfoTask, assets use AssetInfoTask on an opened file descriptor, and other
			// tracks use FileInfoTask on the uri; every route ends by removing this dialog.
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					// A stream whose last lookup failed is not queried again, and neither is a
					// null uri.
					if (isNewBadHtml(trackItem.uri))
					{
						trackInfoItem = trackItem;
						StreamInfoTask.ResolveListener onFinish = new StreamInfoTask.ResolveListener()
						{
							@Override
							public void onResolved(TrackInfo2 result)
							{
								showTrackInfo(trackItem, result);
							}

							@Override
							public void onError(String url, int status)
							{
								// Recorded so the next info request for this stream goes straight
								// to the empty result.
								lastBadHtml = trackItem.uri;
								showTrackInfo(trackItem, TrackInfo2.empty());
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(onFinish);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
						return;
					}

					// An earlier attempt already failed for this address, so don't query it again
					showTrackInfo(trackItem, TrackInfo2.empty());
					// Reached for a stream that was skipped; showTrackInfo shows only the item
					// title and description.
					return;
				}

				trackInfoItem = trackItem;
				// A null result counts as failure. On success the title falls back to the item's
				// own title when the metadata has none, and the stream statistics text is cleared
				// so its section hides.
				TrackInfoCallback onFinish = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo result)
					{
						if (result == null)
						{
							onTaskFail();
							return;
						}

						// Task state is cleared before posting, so a rotation after this point
						// does not restart the lookup.
						infoTask = null;
						trackInfoItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = (result.title != null && result.title.length() > 0) ? result.title : trackItem.title;
									trackInfoArtist = result.artist;
									trackInfoAlbum = result.album;
									trackInfoYear = result.year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					// Closes the progress dialog and shows track_no_info with a toast.
					private void onTaskFail()
					{
						infoTask = null;
						trackInfoItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Radio97546.this, R.string.track_no_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				};

				// Asset uris are relative to the playlist folder when one is set, so folder
				// "Radio97546" and uri "a.mp3" open "Radio97546/a.mp3"; an empty folder leaves the
				// uri as it is.
				if (trackItem.isAsset())
				{
					AssetInfoTask typedInfoTask = new AssetInfoTask(onFinish);
					infoTask = typedInfoTask;

					try
					{
						String path = trackItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;

						typedInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						// The asset could not be opened: the lookup is abandoned as on any other
						// failure.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Radio97546.this, R.string.track_no_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				else
				{
					FileInfoTask typedInfoTask = new FileInfoTask(onFinish);
					infoTask = typedInfoTask;
					typedInfoTask.execute(new String[]{trackItem.uri});
				}
			}
			else
			{
				// No pending item means there is nothing to look up, so the dialog is closed with
				// a track_no_info toast.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio97546.this, R.string.track_no_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is on, the share item is pinned to the toolbar with its own icon; otherwise
		// it is removed.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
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

		// The refresh item is kept only for an expandable playlist, and a spinner requested before
		// this point is applied now.
		if (refreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each case sets handled to false when it does not consume the item, and those items go to
		// the superclass.
		boolean handled = true;

		switch (item.getItemId())
		{
			// This screen keeps no current track to jump to, so it always answers with a toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first, so updateRecycler can return to it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			// The three repeat items need a loaded playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.share:
			{
				String nowPlaying = "";
				// The share text is chosen in this order: the service's now-playing text (ignored
				// when it equals no_track) with a shareable uri after a space; otherwise the
				// playlist's current item; otherwise the station name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With neither a track nor a text, the station name fills listening_to, so the
				// text is never empty.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off:
				// The mode is changed here, but handled stays false so the superclass also sees
				// the item.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
			{
				// Stop goes through startService with the service's own stop action rather than a
				// direct call.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}

			default:
				handled = false;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Return from the system write-settings screen: a pending sound request resumes only if
		// the permission is now granted, and is dropped otherwise.
		if (requestCode == RC_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// requestSetSound goes on to check the storage permission.
				if (permissionRequestCode != -1 && pendingItemIndex != -1)
					requestSetSound(permissionRequestCode, pendingItemIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list index and the group id carries the action;
		// onCreateItemContextMenu adds the entries in that form.
		int index = item.getItemId();

		// -1 means the menu entry isn't tied to a list item
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
			{
				// Sound actions need the write-settings permission first;
				// requestWriteSettingsPermission asks for it and onActivityResult resumes the
				// request afterwards.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestSetSound(RC_SET_RINGTONE, index);
					else
						requestWriteSettingsPermission(RC_SET_RINGTONE, index);
				}
				break;
			}

			case 2:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
						requestSetSound(RC_SET_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, index);
				}
				break;
			}

			case 3:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
						requestSetSound(RC_SET_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(RC_SET_ALARM_SOUND, index);
				}
				break;
			}

			case 4:
			{
				// The item's text is built by buildNowPlayingText, with the station name as
				// fallback, and sent as a plain text share.
				if (shareAllowed)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

					if (sendIntent != null)
						startActivity(sendIntent);
				}

				break;
			}

			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Showing the progress dialog is what starts the lookup in
						// onPrepareDialog.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items can be cached; for anything else this
					// group does nothing.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download then play: a play intent for AudioService carries the index,
						// playlist id and manager prefix, is wrapped in an immutable
						// PendingIntent, and is handed to the cache service to fire once the
						// download completes.
						int requestId = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
						if (playlistCopy != null)
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlistCopy.id);
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97546_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
						Intent loadIntent = Radio97546_PlaylistManager.createLoadIntent(this, "Radio97546_playlist.json");
						// A separate PendingIntent lets the play request reload the saved playlist
						// file. Each PendingIntent gets its own request code from IdGenerator,
						// because PendingIntents that differ only in extras would otherwise match
						// and replace each other.
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent playPI = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPI != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true, playPI);
							}
							else
							{
								Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playPI);
								startService(downloadIntent);
							}

							getAnalyticsEvent();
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
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download without playing: the DOWNLOAD intent with AUTOPLAY false when
						// the cache service is not held, or a direct request when it is.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.requestDownload(audioItem.uri);
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; without it this entry does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}

			case 14:
			case 15:
			{
				// Both play entries start the chosen track through playTrack.
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the playing track the service's playback is reset as well as the cached
					// progress; for any other track only the cached progress is set to 0, and only
					// when the cache service is held.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					}

					// The whole list is redrawn so the progress shown on the rows matches the
					// cache.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Deletes the cached copy, either directly or with a DELETE intent when
						// the cache service is not held.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteItem(audioItem.uri);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above consumes the click, even when its guard did nothing.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause so restoreListPosition can return to the same row later.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist: an expanded but unsaved playlist is expanded
		// again (which saves it), and a saved one is reloaded with the 24-hour maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio97546_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending lookup is saved so onCreate can show the progress dialog again and restart it.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog here, since only this method updates
		// trackInfoScrollY.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Saved so the info doesn't have to be requested again
		outState.putString("TrackInfoTitle", trackInfoTitle);
		// The remaining info fields follow the title so the dialog can be filled again without a
		// new request.
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The spinner and refresh item state restored in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reread on each start so a preference change made elsewhere is picked up.
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			// The START action and player type 3 go with the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered on the LocalBroadcastManager, so only broadcasts sent inside
		// this app reach it; onStop unregisters it and sets the field back to null.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Brings the controls up to date from the service reference currently held;
		// onServiceConnected repeats this once the binding completes.
		updateNowPlaying();
	}

	private boolean isNewBadHtml(String url)
	{
		// False for null and for the uri that failed last; with lastBadHtml "u1", "u1" gives false
		// and "u2" gives true.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private void expandPlaylist()
	{
		// Uses the application context, so the request does not hold on to this activity.
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97546_PlaylistManager.class);

		// A template playlist with path, modes and owner but no added tracks is handed to the
		// manager, which builds the tracks from the resource arrays named below.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97546/radio_playlist_468639_504518_97546";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistModeOrDefault();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio97546_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97546_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97546_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97546_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97546_track_types);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97546_playlist.json");
		// The manager saves the file itself after expanding, which is why the EXPANDED handler
		// does not call savePlaylistFile.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.action.LOAD", null, this, Radio97546_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97546_playlist.json");
		// A saved playlist older than this age is not used; the manager then sends
		// PLAYLIST_NOT_LOADED and the receiver expands instead.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on each stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio97546_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding while the bind is still pending is covered too, since serviceBinding alone
		// triggers it.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// onServiceConnected starts it again while this playlist is paused.
		if (blinker != null && timeCurrentView != null)
		{
			// Stopping the blinker could leave the time hidden, so it is forced visible.
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// updateNowPlaying in onStart starts it again while playing.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);

		// Dropping these references makes the next setTrackTitle look the view up again;
		// updateNowPlaying also treats a null trackTitleView as "title not yet shown" and
		// refreshes it.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled so its callback does not open dialogs on a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony;

		// A missing TelephonyManager counts as telephony present, so the ringtone entry then stays
		// available.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			hasTelephony = true;

		return hasTelephony;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		// Only the three RingtoneManager types used here are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return typeName;
	}

	private void requestSetSound(int requestCode, int itemIndex)
	{
		// The request is remembered first so a permission prompt can resume it with the same item.
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// With storage permission granted the sound is set at once and the pending request is
		// cleared; otherwise the permission is asked for, with requestCode reused as the
		// permission request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case RC_SET_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case RC_SET_NOTIFICATION_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RC_SET_ALARM_SOUND:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
		else
		{
			// When the system advises a rationale, the explanation dialog comes first and OK then
			// makes the real request; cancel or the negative button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio97546.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;

							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(message, onOk, onCancel);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;

		// Before API 23 writing system settings needs no runtime grant, so this is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The settings screen for this package; the user's choice comes back in
						// onActivityResult under RC_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, RC_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;

					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(message, onOk, onCancel);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel)
	{
		// Positive and negative buttons share one listener, which switches on which button was
		// pressed.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case RC_SET_RINGTONE:
			{
				// The item comes from pendingItemIndex; a denied or empty result does nothing, and
				// the pending request is cleared below in every case, including results for other
				// codes.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case RC_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case RC_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void setRingtone(int itemIndex, int ringtoneType)
	{
		// The checks run in order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and a phone radio for ringtones; each failure shows its own toast.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service receives the item, the playlist folder and the sound
							// type; its result comes back as a SetRingtoneService broadcast.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void updateNowPlaying()
	{
		// Does nothing unless the service is playing this playlist.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is taken from the service only when no title view is held yet, which
				// is the case after onStop or playTrack has cleared it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setTimeText(time);

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing the callback first keeps a single progress loop running when this
					// is called repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// A private preferences file shared with other code that uses the same name, holding
		// PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private void updateRecycler()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97546));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Returns to the row saved by saveListPosition before any auto-play starts.
		restoreListPosition();

		// Mirrors onServiceConnected: whichever of service connection and playlist arrival comes
		// last triggers the pending auto-play. Without a service nothing is consumed, so the
		// pending flags wait.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else
			{
				// Nothing pending, so the return keeps autoPlayFirst untouched.
				if (!autoPlayFirst)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	private void restoreListPosition()
	{
		// getPreferences is the activity's own preferences file, separate from getAppPreferences.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the first row.
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void updatePlayButtons(boolean updateForPlaying)
	{
		// The pause button shows only while playing and the service's playlist is this one;
		// otherwise play shows.
		boolean isPlaying = (updateForPlaying && isPlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTimeText(String time)
	{
		// The view is looked up lazily and cached; a missing view just skips the text.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTrackTitle(String text)
	{
		// Recorded even when no view exists, so the text can be saved and shown after recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Falls back to row 0 when no row is fully visible, for example in an empty list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null)
				{
					prefsEdit.putInt("listIndex", index);
					// The playback state name and current index are stored next to the scroll row.
					if (playlist != null)
					{
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					prefsEdit.commit();
				}
			}
		}
	}

	private void playTrack(int index)
	{
		// The playlist's cursor moves first, so the highlight and the service agree on the index.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is read through the adapter; without an adapter or service nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The service's own play action carries the index; startService keeps the service
			// running even after this activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next updateNowPlaying writes the new track's title.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and the connection callback
			// refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	private void applyToolbarColor(int color)
	{
		// -1 asks for the toolbar theme's text colour; when the theme has no resource, themeColor
		// keeps its previous value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = color;
			}
		}
		else
			themeColor = color;

		// The accent defaults to the text colour and is replaced by the theme's accent when a
		// toolbar theme exists.
		accentColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	private static boolean isStorageMounted()
	{
		// Ringtone setting requires this state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The banner is loaded again after a delayed ad load.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			// A title is needed for the detailed form. For example, title "Song" with artist "A"
			// and year "1999" but no album gives "Song (A, 1999)"; album "B" alone gives "Song
			// (B)"; year alone gives "Song (1999)".
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details += year;
					}
					else
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					title = details + ")";
				}

				// A shareable uri is appended after a space, as in "Song (A) " followed by the
				// uri.
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Without a title the uri is used. With neither, the text stays empty and so does
				// the result.
				text = item.uri;
			}
		}

		// The text is wrapped in listening_to, and an empty text stays empty so callers can fall
		// back to the station name.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String infoText)
	{
		// Both this playlist and the service's copy change, so the mode applies even when they are
		// separate instances, and the choice is persisted for getPlaylistModeOrDefault.
		if (playlist != null)
			playlist.shuffleMode = playlistMode;

		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = playlistMode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// Only the on-screen buttons pass a message; the menu items pass null and show no toast.
		if (infoText != null && infoText.length() > 0)
			showToast(infoText);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String infoText)
	{
		// The service is told through its setter, while the local playlist's field is set
		// directly; REPEAT_MODE is stored for the next load.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (infoText != null && infoText.length() > 0)
			showToast(infoText);
	}

	private Playlist.ShuffleMode getPlaylistModeOrDefault()
	{
		// The stored preference is used first; without one the playlist or the service decides.
		Playlist.ShuffleMode playlistMode = null;
		// Enum valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
		// constant.
		SharedPreferences prefs = getAppPreferences();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
		// Without a stored mode the order is: this playlist's mode, then the service's, then
		// SEQUENTIAL.
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	private void showToast(String infoText)
	{
		if (infoText != null && infoText.length() > 0)
		{
			// The toast is created once and its text replaced for each message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(infoText);
				toast.show();
			}
		}
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu applies it.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction()
	{
		// The flag is cleared even without an item, so a later menu build shows no spinner.
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshInProgress = false;
	}

	void showTrackInfo(final AudioItem trackItem, final TrackInfo2 result)
	{
		// The task state is cleared at once so a recreation does not restart the lookup; the UI
		// work is posted to mainHandler.
		infoTask = null;
		trackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String infoText = "";
					// Any result other than the TrackInfo2.empty() object, compared by reference,
					// fills the statistics text.
					if (result != null && result != TrackInfo2.empty())
					{
						String lineSep = System.getProperty("line.separator");
						// With a song title the two are joined with a blank line, so item
						// "Station" and song "Song" become "Station", an empty line, then "Song".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = trackItem.title + lineSep + lineSep + result.getSongTitle();
						else
							trackInfoTitle = trackItem.title;

						// Five lines: online or offline from the status, current and unique
						// listeners, peak, maximum and bitrate.
						infoText =
								getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
										getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSep +
										getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSep +
										getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSep +
										getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					else
						trackInfoTitle = trackItem.title;
					// The statistics replace artist, album and year, which are cleared so those
					// sections hide.
					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	private void applyPlaylist(Playlist newPlaylist)
	{
		// Carries the service's current track and state over to the newly loaded playlist
		if (audioService != null && newPlaylist != null)
		{
			// With no service playlist, only the playback state copy is skipped and the service
			// still receives the new playlist.
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.checkState();
				// When the service already holds the activity's current instance there is nothing
				// to carry over.
				if (!svcPlaylist.equals(playlist))
				{
					// A service playing other tracks is left alone: the early return also skips
					// the hand-over below.
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the service's
					// current item; otherwise the current item is searched in the new playlist,
					// first as an item and then by uri.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index that matches nothing (-1) leaves the new playlist's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}

			// The service then plays from the new instance with player type 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or at 0 when there is no playlist.
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// Previous and next go to the service only when it plays this playlist; otherwise
				// only the local cursor moves and the list is redrawn.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows the new
				// state in a toast.
				Playlist.ShuffleMode currentMode = getPlaylistModeOrDefault();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode)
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
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// The group id encodes the action and the item id the list index, matching the switch in
		// onContextItemSelected; entries are added only for a valid index.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires a phone radio, since setRingtone refuses ringtones
			// without one.
			if (ringtoneAllowed && hasTelephony())
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationSoundAllowed)
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmSoundAllowed)
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about other playlists are ignored, so another screen's playback does not
			// change these controls.
			if (!isPlayingPlaylist())
				return;

			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state)
				{
					// Preparing shows the new title, switches to the pause button and resets the
					// time to 0:00 with the blinker stopped.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;
					}

					case Playing:
					{
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused shows the play button and starts the blinking elapsed time.
					case Paused:
					{
						updatePlayButtons(false);

						if (blinker != null)
							blinker.start();
						break;
					}

					// The seek bar may not have been looked up yet, so it is fetched here before
					// being reset.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayButtons(false);

						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(Radio97546.this.getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					default:
						break;
				}

				// Every state change redraws the rows so the playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position from the extra updates the time text, and the seek bar too when one
				// exists.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, a non-empty text
				// is blanked unless the title currently reads no_track.
				if (text == null || text.length() == 0)
					text = Radio97546.this.getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// This keeps a stopped player from showing a stale track name.
					if (statusText != null && !statusText.equals(Radio97546.this.getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
			{
				// An error message takes the title's place.
				String errorText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The loaded playlist replaces the current one, takes the stored modes, is synced with
			// the service, shown, and saved back through the manager.
			if ("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: true when a service exists and either has
				// no playlist or plays the same tracks as the old one.
				boolean playAfterLoading = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playAfterLoading = false;

				SharedPreferences prefs = getAppPreferences();
				String storedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (storedRepeat != null) ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();
				Playlist newPlaylist = Radio97546_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// A loaded playlist always starts with the stored repeat mode (OFF when none is
					// stored) and the shuffle mode from getPlaylistModeOrDefault.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// Runs before updateRecycler so the service state is copied in before any
					// auto-play check.
					applyPlaylist(playlist);
					updateRecycler();
					savePlaylistFile();
					// The service is switched to the new instance only when it was idle or already
					// on these tracks.
					if (playAfterLoading)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved to restore, build the playlist from scratch
				expandPlaylist();
			}
			else if ("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a loaded playlist, but no save, since the expand request asked
				// the manager to save.
				boolean playAfterExpanding = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playAfterExpanding = false;

				SharedPreferences prefs = getAppPreferences();
				String storedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = (storedRepeat != null) ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();
				Playlist newPlaylist = Radio97546_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					applyPlaylist(playlist);
					updateRecycler();
					if (playAfterExpanding)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even if the manager returned no playlist.
				hideRefreshAction();
			}
			else if ("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.Radio97546.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum valueOf throws if the STATUS extra names no PlaylistStatus; only
					// ERROR_EXPANDING has an effect, hiding the spinner.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s)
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

	/**
	 * Reconciles the cache records of the playlist's items with the files on disk and with the
	 * service's playback, off the main thread; the result says whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * The activity whose playlist, services and list this task reads.
		 */
		Radio97546 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean changed = false;

			// Without a playlist or a cache service there is nothing to reconcile and the result
			// is false.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// When caching is not allowed, every file check below counts as missing, so a
				// completed item is marked incomplete and a DOWNLOADED one goes back to NONE.
				boolean needFile = NetworkState.isCachingAllowed();
				boolean needItems = NetworkState.isDownloadAllowed();

				if (owner.audioService != null)
				{
					// Playback states are only touched when the service plays this playlist;
					// otherwise the current track is AudioItem.empty().
					boolean service = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem track = service ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String itemKey = item.uri;
						boolean isTrack = item.isSameTrack(track);

						if (owner.audioCacheService.isItemAvailable(itemKey))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);

							// A completed record whose file is gone, or whose file name is empty,
							// is marked incomplete.
							if (cacheItem.completed)
							{
								boolean itemInCache = (needFile && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
								if (!itemInCache)
								{
									owner.audioCacheService.setItemCompleted(itemKey, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is marked completed when its file exists, or
								// reset to NONE when it does not.
								boolean itemInCache = (needFile && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
								if (itemInCache)
									owner.audioCacheService.setItemCompleted(itemKey, true);
								else
									owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items are requested once downloads are allowed, for
							// downloadable non-live items only.
							if (needItems && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									owner.audioCacheService.requestDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!service || !isTrack))
							{
								// A record that still says playing or streaming but is not the
								// service's current track is set to STOPPED.
								owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and left untouched when stopped.
						if (service && isTrack)
						{
							CacheItem.CacheState playState;
							if (owner.audioService.isPlaying())
							{
								playState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!owner.audioService.isPaused())
									continue;
								playState = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setItemState(itemKey, playState);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run; a completed record whose file
					// exists is skipped without counting as a change.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String itemKey = item.uri;

						if (owner.audioCacheService.isItemAvailable(itemKey))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);

							if (cacheItem.completed)
							{
								boolean itemInCache = (needFile && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
								if (itemInCache)
									continue;
								owner.audioCacheService.setItemCompleted(itemKey, false);
							}
							else
							{
								// Records that are neither completed nor DOWNLOADED need no file
								// check.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								boolean itemInCache = (needFile && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
								if (itemInCache)
									owner.audioCacheService.setItemCompleted(itemKey, true);
								else
									owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			// The loops check isCancelled on each item, so a cancel from onStop ends them early
			// with the changes made so far.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
