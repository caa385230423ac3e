/*
 * Shows a radio station playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through AudioService, which it binds in onStart and unbinds in onStop. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio97552_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and are synced into the service. Playback state, position and
 * now-playing text arrive as local broadcasts to AudioServiceReceiver, which ignores them unless
 * the service holds this activity's playlist (isPlayingPlaylist). Row context menus lead to track
 * info dialogs, sharing, cache downloads and ringtone setting behind permission prompts, with
 * pendingRequestCode and pendingRingtoneType carrying a request across the system screens.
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
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener of PlaylistAdapter, which is why setupAdapter passes this three times. Commands go to
 * AudioService as started-service intents, while the bound reference audioService is used for
 * reads and direct playlist updates.
 */
public class Radio97552 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Forms the expander path "Radio97552/" plus this id in both onCreate and expandPlaylist, so
	 * the directly built list and the manager-expanded list carry the same path.
	 */
	private static final String RADIO_PLAYLIST_ID = "radio_playlist_468639_504518_97552";
	private static final PlayerType DEFAULT_AUDIO_MODE = PlayerType.STREAM;

	// Member variables: normal
	int appNameResId = -1;
	/**
	 * Both stay -1 while no ringtone request is pending. pendingRequestCode holds the context-menu
	 * group (1, 2 or 3), which also serves as the runtime permission request code;
	 * pendingRingtoneType holds the row position of the chosen item. They are cleared once a
	 * request finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	// Member variables: audio
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The list shown by the adapter. It may be null until the playlist manager delivers an
	 * expandable list, and it is replaced by the service's own Playlist object when
	 * onServiceConnected finds both describe the same playlist, so index and state changes made by
	 * the service show here.
	 */
	private Playlist playlist;
	/**
	 * True only for a fresh creation that did not come from a notification; cleared after the
	 * first auto-play decision in setupAdapter or onServiceConnected, whichever runs with both a
	 * playlist and a bound service.
	 */
	private boolean autoPlayOnStart;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Member variables: service state
	private Radio97552.AudioServiceReceiver audioServiceReceiver;
	/**
	 * These receivers are created and registered in onStart and unregistered and set back to null
	 * in onStop; a non-null value means registered.
	 */
	private Radio97552.SetRingtoneReceiver setRingtoneReceiver;
	private Radio97552.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * View references are looked up lazily and re-fetched when null. onStop clears trackTitleView
	 * and seekBar, and playTrackAt clears trackTitleView so that refreshPlaybackUi, which sets the
	 * title only while that reference is null, pulls the new now-playing text.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested is set just before
	 * bindService. onStop unbinds when either is true and clears both, so a bind still in flight
	 * is undone as well.
	 */
	@SuppressWarnings("CanBeFinal")
	private boolean serviceBound = false;
	@SuppressWarnings("CanBeFinal")
	private boolean bindRequested = false;

	/**
	 * Reused by showToast, which updates the text of this one Toast instead of creating a new one
	 * per message.
	 */
	private Toast toast = null;

	private PlayerType playerMode = DEFAULT_AUDIO_MODE;
	// Options menu: configurable options
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * carried through the saved instance state.
	 */
	private boolean needRefreshAction;

	// Toolbar colors
	private int accentColor = 0xDFFFFFFF;
	/**
	 * accentColor tints the play, pause and stop icons and the title and time text; derivedColor
	 * is computed from it in applyToolbarTheme. Both start as 0xDFFFFFFF until applyToolbarTheme
	 * runs at the end of onCreate.
	 */
	private int derivedColor = 0xDFFFFFFF;

	// Context menu capabilities
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * ringtoneAllowed, notificationAllowed and alarmAllowed start false and are not assigned
	 * elsewhere in this class, so with these values onCreateItemContextMenu adds only the track
	 * info and share items.
	 */
	private boolean notificationAllowed = false;
	private int toolbarColor;
	// Track info
	boolean showingTrackInfo;
	/**
	 * Set by showRefreshItem when the refresh menu item does not exist yet; onCreateOptionsMenu
	 * then starts the progress view once the item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean alarmAllowed = false;
	// Misc state
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared in onPause, so it is true only from that call until the next pause.
	 */
	private boolean configChanging;
	/**
	 * Visibility to apply on the next blink tick; flipped after each tick.
	 */
	private boolean textBlinkState = false;
	private MenuItem refreshMenuItem;
	private CacheHandle audioCacheHandle;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	// Track info
	private View trackInfoView;
	/**
	 * Track info shown by dialog 2: filled by setTrackInfo, read by onPrepareDialog, and written
	 * to and read from the saved state so the dialog content survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 is up; null otherwise. It is saved as a
	 * parcelable so a recreated activity treats the lookup as still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Address of the last live stream whose lookup gave no data; while a request names the same
	 * address, onPrepareDialog shows empty info at once instead of querying again. Written from
	 * the lookup callback and saved under the LastBad7Html key.
	 */
	volatile String lastBadUrl;
	/**
	 * Row to play automatically, read from the launch intent's AutoPlayTrack extra on fresh
	 * creation only; -1 means none. It takes precedence over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * Runs once the AudioService bind completes. It takes the service from the binder's reference,
	 * refreshes the controls, resumes blinking if our playlist is paused, then reconciles
	 * playlists before any auto-play so the play request uses the list the service holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Blink the time display if our playlist is paused
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Don't do any post-binding actions until we've synchronized the playlists
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that matches ours wins: adopting the service's
				// object keeps its current index and state. A null or empty service playlist is
				// replaced by ours. A non-empty list of a different playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean update = playlist.isSamePlaylist(servicePlaylist);
					if (update) {
						// Use the service's playlist
						playlist = servicePlaylist;
						// Every place in this class that gives the service a playlist also writes
						// playerType 3.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// RecyclerView should be updated
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Tell the service to update its playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Handle either autoPlayTrack or autoPlayOnStart, as setupAdapter does: only when
				// the service is stopped, or paused on another playlist
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// samePlaylist is taken after the sync above. Example: a stopped service with an
				// empty list receives ours, samePlaylist is true and isStopped starts the track; a
				// service paused on another playlist keeps its list, samePlaylist is false and the
				// track starts as well; a service paused on ours is left paused.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					// Both flags are cleared whether or not playback started, so a later
					// reconnect, such as after onStop and onStart, does not auto-play again.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect it keeps the AudioCacheService reference, makes audio_cache.dat the active cache
	 * and asks the service to merge and delete the activity's own Radio97552_cache.dat.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97552_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			audioCacheHandle = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private Radio97552.CacheSyncTask cacheTask;
	// Blinks the current time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			// Each tick flips the time text between visible and invisible. Wherever the blinking
			// is stopped, the time view is made visible in the same step, so it never stays hidden
			// after a pause ends.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
				textBlinkState = !textBlinkState;
			}
		}
	});
	/**
	 * Shows the service position once and reposts itself after 1000 ms only while the service is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 is shown as 0:00. The
	 * repost goes through the seek bar when one is cached and through the time view otherwise;
	 * refreshPlaybackUi and onStop remove it from the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				// Set the current progress
				int progress = audioService.getPosition();

				if (progress != -1) {
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setTimeText("0:00");
				}

				// Wait before running again
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				int progress = audioService.getPosition();

				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Last text given to setTrackTitle. It is saved and restored with the instance state and
	 * compared with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * Lowercasing the literal gives "radio_event".
	 */
	private static String getEventPrefix()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Receiver methods
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the outcome of playlist manager work. LOADED and EXPANDED replace the playlist with
	 * the manager's current one and sync it into the service; NOT_LOADED falls back to expanding;
	 * an ERROR with status ERROR_EXPANDING hides the refresh spinner. SAVED matches the filter but
	 * takes no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Receiver methods
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean loaded =
					"com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

			boolean notLoaded =
					"com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);

			boolean saved =
					"com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);

			boolean expanded =
					"com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);

			boolean error =
					"com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.ERROR".equals(action);

			if (loaded) {
				// If the service is playing our playlist, update the service with the new playlist
				boolean playing = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playing = false;
				}
				// The stored repeat and shuffle modes are read while the old list is still
				// current, so the shuffle fallback in resolvePlaylistMode comes from the old list,
				// and both are applied to the incoming list so they outlive a reload.
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist savePlaylist = Radio97552_PlaylistManager.getCurrentPlaylist();
				if (savePlaylist != null) {
					// Update playlist
					playlist = savePlaylist;
					// Apply preferences to new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the new playlist with the service's state
					inlineSyncPlaylist(playlist);

					// Now update the adapter with the new playlist
					setupAdapter();

					// Save it away
					savePlaylist();

					// Update service
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Refresh UI
					refreshPlaybackUi();
					// Correct the Playing/Paused state on new playlist
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if (notLoaded) {
				// Couldn't load the playlist, try to expand it
				expandPlaylist();
			} else if (expanded) {
				// If the service is playing our playlist, update the service with the new playlist
				boolean playing = true;
				// Handled as for LOADED, except that the expanded list is not saved from here
				// (expandPlaylist asked the manager to save after expanding) and the refresh
				// spinner is hidden even when the manager has no current playlist.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playing = false;
				}
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist savePlaylist = Radio97552_PlaylistManager.getCurrentPlaylist();
				if (savePlaylist != null) {
					// Update playlist
					playlist = savePlaylist;
					// Apply preferences to new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the new playlist with the service's state
					inlineSyncPlaylist(playlist);

					// Now update the adapter with the new playlist
					setupAdapter();

					// Update service
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
			} else if (!saved && error) {
				// The STATUS extra must name a PlaylistStatus constant, since Enum.valueOf throws
				// otherwise. Only ERROR_EXPANDING changes the UI.
				String statusText = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Receiver methods
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
	 * service holds this activity's playlist, so playback of a different playlist cannot change
	 * these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		// Receiver methods
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts if our playlist isn't playing
			if (!isPlayingPlaylist()) {
				return;
			}

			boolean stateChanged =
					"com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action);

			boolean positionChanged =
					"com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action);

			boolean nowPlayingChanged =
					"com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);

			boolean trackChanged =
					"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action);

			boolean error =
					"com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action);

			if (stateChanged) {
				String stateText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on null
				// or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					// Preparing passes true, so the pause button shows while the stream is still
					// being prepared, and the time is reset to 0:00.
					case Preparing:
						// Show a "preparing" title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update Play/Pause buttons
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Reset time
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before the reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Blank the track title unless it shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi restarts the progress updater, which stops itself on
						// pause or stop.
						refreshPlaybackUi();

						// Update Play/Pause buttons
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Update Play/Pause buttons
						updatePlayPauseButtons(false);
						// No progress cancel is needed here: the updater's next tick sees the
						// service not playing and does not repost.
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (positionChanged) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (nowPlayingChanged) {
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// while the service is stopped, unless the shown status is null or already
				// no_track.
				String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Ignore now playing text while stopped
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if (!trackChanged && error) {
				String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	/**
	 * Handles the return from the system write-settings screen opened by showWriteSettingsDialog
	 * with request code 50. If writing is now allowed and a request is pending, it resumes at the
	 * storage-permission step with the saved group and row; otherwise the pending request is
	 * dropped. Every result is also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id carries the row position and the group id the action. onCreateItemContextMenu
	 * adds groups 6 and 1 to 4; the other groups handled here act on the row's cache entry or
	 * playback. A position of -1, or an unknown group, goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		boolean result = true;

		if (position != -1) {
			result = true;
			switch (item.getGroupId()) {
				// Groups 1, 2 and 3 first need system-settings write access on API 23 and later;
				// without it the user is asked through showWriteSettingsDialog and the request
				// resumes in onActivityResult. checkPermissionAndSetRingtone maps group 3 to
				// ringtone type 4.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(1, position);
						} else {
							showWriteSettingsDialog(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(2, position);
						} else {
							showWriteSettingsDialog(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(3, position);
						} else {
							showWriteSettingsDialog(3, position);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// An item with no title and no address gives an empty label, which
								// is replaced by a listening_to message naming the station.
								String text = buildTrackLabel(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// onPrepareDialog for dialog 3 reads pendingItem set here and starts the lookup.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download the item and play it when it arrives
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own IdGenerator request code, so it
								// cannot match, and so replace, another outstanding one. The play
								// intent carries the row index, playlist id and manager prefix,
								// plus an immutable load intent for Radio97552_playlist.json.
								int requestCode = IdGenerator.next();
								Playlist playlist = this.playlist;
								String name = audioItem.title;

								// Create an intent for the service to play with when the download comes in
								Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this,
										AudioService.class);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
											playlist.id);
								}
								intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio97552_PlaylistManager.getActionPrefix());

								if (name != null && !name.isEmpty()) {
									// Put the title
									intent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", name);
								}

								// Put the refresh playlist intent
								Intent refreshIntent = Radio97552_PlaylistManager.createLoadIntent
										(this, "Radio97552_playlist.json");
								PendingIntent refreshPendingIntent = PendingIntent.getService
										(this, IdGenerator.next(), refreshIntent, PendingIntent.FLAG_IMMUTABLE);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
										refreshPendingIntent);

								// Launch the intent
								PendingIntent pendingIntent =
										PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
								// With a bound cache service the download is requested directly;
								// otherwise the same request goes to AudioCacheService as a
								// started-service DOWNLOAD intent with AUTOPLAY true and the play
								// PendingIntent.
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
									} else {
										intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
										intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									getEventPrefix();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					// Add item to cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Group 12 queues the download with no autoplay intent; live streams
							// and non-downloadable items are ignored.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri);
								} else {
									Intent intent = new Intent
											("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancel the item's download
					if (playlist != null && audioCacheService != null) {
						// Cancelling needs the bound cache service; there is no intent fallback as
						// for downloads.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(position);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause playback if this item is the current track
					if (audioService != null && playlist != null) {
						// Pause and stop are sent only when the service holds this playlist and
						// the row is its current index; otherwise the menu action does nothing.
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing) {
							boolean isItemCurrentTrack = playlist.isCurrentIndex(position);
							if (isItemCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:
					// Stop playback if this item is the current track
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing) {
							boolean isItemCurrentTrack = playlist.isCurrentIndex(position);
							if (isItemCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 18:
					// Clear the saved position of the item
					if (audioService != null && playlist != null) {
						// Saved progress is reset to 0 through the cache service. For the
						// service's current track, playback is also reset even when the cache
						// service is not bound; the list is redrawn only when something was reset.
						boolean refreshRequired = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							refreshRequired = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							refreshRequired = true;
						}
						if (refreshRequired) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the row's cached copy, directly when the cache service is bound,
				// otherwise by a started-service DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent
										("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return (result);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the saved
	 * state is restored before auto-play and load age are decided, and the playlist is either
	 * built here from resource arrays or left to the manager's broadcast when it is expandable or
	 * already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97552_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id given in the radio_controls
			// layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// When inflation yields nothing the stub is hidden.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// audio_main, set through setContentView, must contain the recycler view, since it is
		// configured straight away.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Set RecyclerView params
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find our app name if we haven't already found it
		if (appNameResId == -1) {
			// Looked up once; share texts use it for the station name fallback.
			appNameResId = StationNames.getDefaultId(this);
		}

		// Try restoring the saved state
		boolean showingTrackInfoAfterRestore = false;
		if (savedInstanceState != null) {
			showingTrackInfoAfterRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoAfterRestore;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// A lookup that was in progress counts as showing track info, which makes the playlist
			// load below use a max age of 0.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfoAfterRestore = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore refresh status
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Record whether the playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Determine whether we're being restarted from a notification.
		// If so, don't auto-play
		boolean notificationRestart = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Track requested for automatic playback
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			notificationRestart = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play values are read only when there is no saved state, so a recreated activity
		// does not restart playback; a launch marked fromNotification also skips autoPlayOnStart.
		autoPlayOnStart = (savedInstanceState == null) && !notificationRestart;

		// Don't clobber our loading or expanded versions of the playlist
		if (!Radio97552_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is neither loading nor expanding, an expandable list is requested
			// from it and arrives through PlaylistManagerReceiver; a plain list is built
			// synchronously below.
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio97552_track_types, R.array.Radio97552_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				boolean load = !(showingTrackInfoAfterRestore);
				// The max age is 86400000 ms (24 hours) normally and 0 while a track info dialog
				// is being restored.
				startPlaylistLoad(load ? 86400000L : 0L);
			} else {
				// Build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97552/"+RADIO_PLAYLIST_ID;

				// Resource arrays supply files, titles, descriptions and types; shuffle comes from
				// the stored preference and repeat starts OFF.
				expander = expander.addTracks(this, R.array.Radio97552_track_files,
						R.array.Radio97552_track_titles,
						R.array.Radio97552_track_descriptions,
						R.array.Radio97552_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = resolvePlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;

				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				// audioService is still null in onCreate, so setupAdapter only shows the list and
				// the auto-play decision waits for onServiceConnected.
				setupAdapter();
			}
		} else {
			// Only do this at creation time, after that we have already determined
			// if we need this UI.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio97552_track_types, R.array.Radio97552_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Show the refresh action item if the playlist is still expanding
			if (Radio97552_PlaylistManager.isExpanding(this)) {
				// A recreated activity whose manager is still expanding shows the refresh spinner
				// again; before the menu exists, showRefreshItem defers it through
				// startProgressWhenReady.
				showRefreshItem();
			}
		}

		// This sets the volume control to change MEDIA streams even when there
		// is no playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Find ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Setup our colors
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during the
	 * lookup. Both are created once per id and re-filled by onPrepareDialog on each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Dismissing either way clears showingTrackInfo, so the saved
								// state no longer reports the dialog as showing.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling drops the task and item and removes the dialog, so the next
						// request builds a fresh dialog and starts a new lookup in
						// onPrepareDialog. With no task the dialog closes without this cleanup.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean willChange = true;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Only enable the share actions if configured
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only enable the RefreshItem if configured
		if (needRefreshAction) {
			// The item reference is kept for showRefreshItem and hideRefreshItem; a spinner
			// deferred before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		willChange = super.onCreateOptionsMenu(inflater, menu, false);

		return (willChange);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A pending lookup is cancelled and the service reference dropped; the bind itself is
		// undone in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					// Play hands the whole playlist to the service and starts at the playlist's
					// current index, or 0 when there is no playlist.
					if (audioService != null) {
						// Use this playlist as the one to play, so update the
						// service with it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						// Tell the service to start
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int index;
						if (playlist != null) {
							index = playlist.getCurrentIndex();
						} else {
							index = 0;
						}
						intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
						intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev:
					// Previous and next go to the service only while it holds this playlist;
					// otherwise only the local current index moves and the rows are redrawn, so
					// the next play starts from there.
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle: {
					// resolvePlaylistMode reads the stored preference first, so the toggle flips
					// the saved mode when it differs from the playlist's own field.
					Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String toastText = getString(R.string.audio_shuffle_is_on);
						setPlaylistMode(shuffleMode, toastText);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String toastText = getString(R.string.audio_shuffle_is_off);
						setPlaylistMode(shuffleMode, toastText);
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Advances one step from the playlist's current mode: OFF to ONE_TRACK,
					// ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF.
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
					break;
				}
				default:
					break;
			}
		}
	}

	// Options Menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result decides whether super is skipped: handled items return true, while the shuffle
		// items and the repeat items with no playlist return false, so super also runs for them.
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share: {
				String text = "";

				// The share text prefers the service's now-playing text plus a shareable address
				// of its current item, then the local current item's label, then a station
				// message. Example: now-playing "Song" with a shareable address U gives
				// listening_to("Song"), a space, then U.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					text = buildTrackLabel(item1);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.refresh:
				// The scroll row is saved before expanding because setupAdapter restores it when
				// the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			}
			default:
				result = false;
				break;
		}

		return (result || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save scroll position
		saveScrollPosition();

		// configChanging is reset on every pause; onRetainCustomNonConfigurationInstance sets it
		// again during a configuration change.
		configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields: artist, album, year, trackInfoShoutcast and
	 * description each show their heading, divider and text only when non-empty, and the title
	 * falls back to track_has_no_title. Dialog 3 starts the info lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Make sure the info dialog box is showing before accessing UI
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting runs the scroll after the current layout pass, once the
							// restored text is in place.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Query the stream's metadata unless it already failed for this address
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;

						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
							@Override
							public void onResolved(TrackInfo2 result)
							{
								// Recording the address here makes the next request for the same
								// stream skip the query.
								if (result == null || result == TrackInfo2.empty()) {
									lastBadUrl = item.uri;
								}
								showTrackInfo(item, result);
							}

							// A failed lookup has no result: it is handled as the null result above.
							@Override
							public void onError(String url, int code)
							{
								onResolved(null);
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
						return;
					}
					// The address matched lastBadUrl or was null, so empty info is shown without a
					// query.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;

				// The tags (artist, album, year) go to the dialog through the callback.
				TrackInfoCallback listener = new Radio97552TrackInfoCallback(this, item);

				// Bundled assets are read through an AssetFileDescriptor; other items go to
				// FileInfoTask by address. Either task reports through
				// Radio97552TrackInfoCallback.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// When the asset cannot be opened the info dialog still opens, with the
						// item's own title and description; the dialog change is posted because
						// this runs inside onPrepareDialog.
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}

				FileInfoTask fileTask = new FileInfoTask(listener);
				infoTask = fileTask;
				fileTask.execute(new String[] {item.uri});
				return;
			}
			// With no item the progress dialog is removed; posting lets the current prepare call
			// return first.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Request codes are the context-menu groups 1 to 3 used by checkPermissionAndSetRingtone; a
	 * grant sets the pending row with ringtone type 1, 2 or 4 respectively. A denial does nothing,
	 * and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult
			(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult
						(requestCode, permissions, grantResults);
				break;
		}

		// Reset permission tracking state
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list, a restart re-reads the manager's status: an EXPANDED list is
		// expanded again and a SAVED list is loaded with the 24-hour max age; other states change
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus state = Radio97552_PlaylistManager.readStatus(this);

			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set the is-transitioning flag
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save our dialog state (pendingItem is null if the
		// activity isn't asking for track info at this point)
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while it is showing; otherwise TrackInfoScrollY
		// is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null) {
				trackInfoScrollY = child.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh status
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Record whether the playlist is expandable
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read the current player preference
		playerMode = PodcastPreferences.getPlayerType(this);

		// Only bind if we aren't currently bound
		if (!serviceBound && !bindRequested) {
			// bindRequested stays true until onStop unbinds. While a bind is
			// pending, onStart does not bind a second time.
			bindRequested = true;
			// The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			// Receivers are registered with the local broadcast manager, so only broadcasts sent
			// through it inside this app arrive.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction
					("com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction
					("com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction
					("com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction
					("com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Exchange information with the service
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the expandable playlist unless it is being saved or expanded
		if (playlistExpandable &&
				!Radio97552_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the task, if it isn't already finished
		if (cacheTask != null) {
			// A running cache sync is cancelled; its loops check isCancelled between rows and
			// onPostExecute does not run for a cancelled task.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// onServiceConnected starts the blinking again while our playlist is paused
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// refreshPlaybackUi in onStart starts the progress updater again while playing
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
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

		// The views are looked up again on next use, by setTrackTitle, by setTimeText and by the
		// Stopped branch.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int maxColor) {
		// -1 means no swatch color: the controls background keeps its color, but the accent is
		// still re-applied with maxColor.
		if (swatchColor != -1) {
			// Update our toolbar color value
			toolbarColor = swatchColor;
			LinearLayout mediaContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaContainer != null) {
				mediaContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(maxColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Support methods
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
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio97552_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; any other row is played at once.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Items are added only for a valid row; the ringtone item also needs a phone radio. Each
		// item id is the row position, read back in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneRadio()) {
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

	// Carries the current index and state of the service's playlist over to the new playlist
	private void inlineSyncPlaylist(Playlist playlist)
	{
		// Called with the incoming list before it reaches the adapter. A service holding a
		// different playlist is left untouched. Otherwise the service's current index is kept if
		// its item still matches the playing item, else the playing item is found in the new list
		// by identity and then by address; an index valid in the new list becomes its current
		// index. The new list then takes the service state and is handed to the service.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's list has index 2 but its item differs from the
					// playing item, so the playing item is looked up; found at 5 in the new list,
					// index 5 is set. With no playing item the index becomes -1 and nothing is
					// set.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void setupAdapter()
	{
		// Creates the adapter once and afterwards only swaps its playlist, restores the saved
		// scroll row, then makes the same auto-play decision as onServiceConnected when the
		// service is bound.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// Create a new Adapter with the loaded playlist
			recyclerView.setAdapter
					(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio97552));
		} else {
			// Set the new list on the existing adapter
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Return to the last scrolled position in the new list
		restoreScrollPosition();

		// Initiate auto-play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// If the service is stopped, or paused on another playlist
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				// If the service is stopped, or paused on another playlist
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	// Audio support methods
	private void playTrackAt(int index)
	{
		// The index is set on the playlist first; the adapter then supplies the item. Nothing is
		// sent when that item is null or there is no service reference. This intent carries no
		// PLAYER_TYPE extra; playerType is written on the service directly.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter rowAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (rowAdapter != null) {
			item = rowAdapter.getItem(index);
		}
		if (item != null && audioService != null) {
			// Use this playlist as the one to play, so update the
			// service with it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Tell the service to start
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the title to trigger the service to give us the new one
			trackTitleView = null;

			// The play intent doubles as the bind intent when no connection is up.
			if (!serviceBound) {
				// Bind to the service now since it isn't bound yet
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Exchange information with the service
				refreshPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText records the title even when no title view exists yet.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeString)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A true argument counts only while the service holds this playlist. Example: true with
		// another playlist in the service shows play and hides pause.
		playing = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service is bound and holds this playlist. With a current track
		// it sets the title only if the title view reference is null, shows the position, and
		// restarts the progress updater after removing a pending run so it is not doubled; without
		// one it shows 0:00.
		if (audioService != null) {
			// Only do this work if the service is playing our playlist
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

					// Start progress updater
					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	private void applyToolbarTheme(int color)
	{
		// -1, as passed from onCreate, selects the toolbar theme's text color as accent; a theme
		// id of 0 leaves the previous accentColor. derivedColor is the theme's accent for that
		// color.
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		derivedColor = accentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			derivedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Playlist support methods
	private void savePlaylist()
	{
		// The list is handed over through the manager's static current playlist before the SAVE
		// service starts, with Radio97552_playlist.json as the file name.
		Intent intent = new Intent
				("com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.action.SAVE",
						null, this, Radio97552_PlaylistManager.class);

		// Start the save playlist action with the service
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97552_playlist.json");
		Radio97552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Builds an expander playlist with path, stored shuffle mode and repeat OFF, with no
		// tracks added here, hands it to the manager, and starts EXPAND with the resource array
		// ids and SAVE_AFTER_EXPANDING. The refresh spinner then shows until PLAYLIST_EXPANDED or
		// ERROR_EXPANDING hides it.
		Intent intent = new Intent
				("com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Radio97552_PlaylistManager.class);

		// Build the playlist from the audio resources
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String activityName = "Radio97552";
		expander.path = activityName+"/"+RADIO_PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.ownerClassName = getClass().getName();

		Playlist playlist = expander.build();

		// Start the expand playlist action with the service
		Radio97552_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97552_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97552_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97552_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97552_track_types);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97552_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	private void startPlaylistLoad(long maxAgeMillis)
	{
		// Asks the manager to load Radio97552_playlist.json with the given max age; the result
		// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent
				("com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.action.LOAD",
						null, this, Radio97552_PlaylistManager.class);

		// Start the load playlist action with the service
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97552_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// Scrolling support methods
	private void restoreScrollPosition()
	{
		// getPreferences is private to this activity class, unlike the named file from getPrefs.
		// The stored row defaults to 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Default to the beginning of the list
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible; 0 is
			// stored instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Also stores the playlist's playback state name and current index.
					if (playlist != null) {
						editor.putString
								("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Ringtone support methods
	private void setRingtoneFromItem(int index, int type)
	{
		// Checks in order: mounted external storage, a playlist, a valid row, not a live stream
		// and, for type 1, a phone radio; each failure shows its own toast. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// Get the audio item
				boolean validIndex = playlist.isValidIndex(index);
				AudioItem item = null;

				if (validIndex) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Check if the item is a stream
					boolean isStream = item.type.isLiveStream();
					if (!isStream) {
						// A ringtone needs a phone radio
						if (!hasPhoneRadio() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// Pass the audio item we want to make the ringtone
							intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);

							// Pass the audio folder
							intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);

							// Pass the type of audio item
							intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneRadio()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no radio.
		boolean hasPhoneRadio = true;

		TelephonyManager manager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			int phoneType = manager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneRadio = false;
			}
		}

		return (hasPhoneRadio);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before API 23 there is no per-app write-settings grant to check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return (canWrite);
	}

	private void showWriteSettingsDialog(final int type, final int index)
	{
		// The group and row are stored first so onActivityResult can resume after the settings
		// screen.
		pendingRequestCode = type;
		pendingRingtoneType = index;

		DialogInterface.OnClickListener dialogTask =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							// Ask the user for permission...
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI opens the settings page for this app; the result
								// returns to onActivityResult with code 50.
								intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
								startActivityForResult(intent, 50);
								break;
							// ...don't ask the user for permission
							case DialogInterface.BUTTON_NEGATIVE:
								// Fall-through
							default:
								// Cancel permission request tracking
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener onCancel =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel permission request tracking
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, dialogTask, onCancel);
	}

	private void checkPermissionAndSetRingtone(final int type, int index)
	{
		// Both pending values are set before any prompt because the permission result arrives
		// later in onRequestPermissionsResult, which reads them.
		pendingRequestCode = type;
		pendingRingtoneType = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, the app's explanation dialog is shown first
			// and its OK button issues the request; otherwise the request is made straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogTask =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									// Ask the user for permission...
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode was set to type above, so the result
										// arrives under the group number.
										ActivityCompat.requestPermissions
												(Radio97552.this,
														new String[]
																{
																		Manifest.permission.WRITE_EXTERNAL_STORAGE
																},
														pendingRequestCode);
										break;
									// ...don't ask the user for permission
									case DialogInterface.BUTTON_NEGATIVE:
										// Fall-through
									default:
										// Cancel permission request tracking
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener onCancel =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Cancel permission request tracking
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						};

				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, dialogTask, onCancel);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]
								{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
						type);
			}
			// The pending values stay set for the permission result.
			return;
		}

		// Permission is already available, start the service with the
		// appropriate ringtone type.
		switch (type) {
			// Group 3 maps to ringtone type 4, matching getRingtoneTypeName.
			case 1:
				setRingtoneFromItem(index, 1);
				break;
			case 2:
				setRingtoneFromItem(index, 2);
				break;
			case 3:
				setRingtoneFromItem(index, 4);
				break;
			default:
				break;
		}

		// Reset permission tracking state
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		String name;

		// Only 1, 2 and 4 are known; any other type throws IllegalArgumentException.
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		name = getString(resId);

		return (name);
	}

	private void showRefreshItem()
	{
		// Without a menu item the spinner is deferred: startProgressWhenReady stays true until
		// onCreateOptionsMenu finds the item.
		boolean initAnimation = true;

		// Only do the animation if we have a reference to the item
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			initAnimation = false;
		}

		// Delay the animation until we can load the refresh menu item
		startProgressWhenReady = initAnimation;
	}

	private void hideRefreshItem()
	{
		// Only do the animation if we have a reference to the item
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// Cancel any pending animation
		startProgressWhenReady = false;
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
	{
		// Save the mode on the playlist
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		// And on a non-null service's playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		// Save the preference
		SharedPreferences preferences = getPrefs();
		// Stored under PLAYLIST_MODE in the shared preference file from getPrefs and read back by
		// resolvePlaylistMode; commit writes synchronously.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Save the mode on the service
		if (audioService != null) {
			// The service receives the mode through its own setter while the playlist field is set
			// directly; REPEAT_MODE is read back by getStoredRepeatMode when a new list arrives.
			audioService.setRepeatMode(repeatMode);
		}

		// And on the current playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the preference
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode resolvePlaylistMode()
	{
		// Order: stored preference, then this playlist's mode, then the service's, then
		// SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode prefsValue = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (prefsValue == null) {
			if (playlist != null) {
				prefsValue = playlist.shuffleMode;
			} else if (audioService != null) {
				prefsValue = audioService.getShuffleMode();
			} else {
				prefsValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (prefsValue);
	}

	private Playlist.RepeatMode getStoredRepeatMode()
	{
		String storedMode = getPrefs().getString("REPEAT_MODE", null);
		// Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	private void showPermissionDialog
			(String message,
			 DialogInterface.OnClickListener listener,
			 DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons; callers tell them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private String buildTrackLabel(AudioItem item)
	{
		// Examples: title T with album A, artist B and year Y gives "T (A, B, Y)". With artist B
		// only it gives "T (B)". An empty title falls back to the url. A non-empty result is
		// wrapped in the listening_to string; with neither title nor url it stays empty.
		String text = "";

		if (item != null) {
			// An empty title falls back to the address alone, with no album, artist or year and no
			// second copy of the address.
			text = item.title;
			if (text == null || text.length() <= 0) {
				text = item.uri;
				if (text != null && text.length() > 0) {
					text = item.uri;
				} else {
					// Leave it empty
					text = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					text += " (";

					if (haveAlbum) {
						text += album;

						if (haveArtist) {
							text += ", " + artist;
						}

						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveArtist) {
						text += artist;

						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				// Append the address of remote items
				if (item.hasShareableUri()) {
					// hasShareableUri decides whether the address follows the title part,
					// separated by a space.
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}

		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}

		return (text);
	}

	private boolean isPlayingPlaylist()
	{
		// Playlist identity is decided by Playlist.isSamePlaylist; false with no service or no
		// playlist.
		boolean isPlaying = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist(servicePlaylist);
		}

		return (isPlaying);
	}

	private boolean isDifferentFromLastBad(String url)
	{
		// A null address counts as not different, so it is not queried.
		return url != null && !url.equals(lastBadUrl);
	}

	private boolean fileExistsInCache(String fileName)
	{
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// path the service gives for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Fills the track info fields from the item and the stream's metadata
	private void setTrackInfo(AudioItem item, TrackInfo2 result)
	{
		String shoutcastText;
		// TrackInfo2.empty() is compared by identity as the "no data" marker. Only a real result
		// adds the song title and the listener lines.
		if (result != null && result != TrackInfo2.empty()) {
			// Example: item title "Station" and song title "Song" give "Station", two line
			// separators, then "Song". A status of 0 picks the offline text, any other value the
			// online text. Artist, album and year are cleared in both branches.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 result)
	{
		// Task and item are cleared at once, so the progress dialog's cancel no longer finds a
		// task; the dialog swap itself is posted to the main thread through handler.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles each playlist row's cache entry with the files on storage on a background thread
	 * and, with a bound audio service, mirrors its playing state into the current row's entry.
	 * owner must be set before execute. The Boolean result tells onPostExecute whether to redraw
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97552 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = owner.playlist;
			boolean result = false;

			// Synchronize the cache state of the playlist's items with the files on storage
			if (playlist != null && owner.audioCacheService != null) {
				boolean allowCaching = NetworkState.isCachingAllowed();
				boolean allowDownloads = NetworkState.isDownloadAllowed();

				AudioItem audioItem;

				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem serviceItem;
					if (samePlaylist) {
						serviceItem = owner.audioService.getCurrentItem();
					} else {
						// When another playlist plays, serviceItem is AudioItem.empty(), so
						// isSameTrack matches no row.
						serviceItem = AudioItem.empty();
					}

					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						audioItem = owner.playlist.getItem(index);

						if (audioItem != null) {
							String soughtKey = audioItem.uri;

							boolean currentItem = audioItem.isSameTrack(serviceItem);

							if (owner.audioCacheService.isItemAvailable(soughtKey)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(soughtKey);
								// A completed entry whose file is missing, or whose caching is now
								// disallowed, is marked incomplete.
								if (cacheItem.completed) {
									boolean streamExists = allowCaching && owner.fileExistsInCache(cacheItem.fileName);
									if (!streamExists) {
										owner.audioCacheService.setItemCompleted(soughtKey, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean streamExists = allowCaching && owner.fileExistsInCache(cacheItem.fileName);
									if (streamExists) {
										owner.audioCacheService.setItemCompleted(soughtKey, true);
									} else {
										// Move it back into the none state
										owner.audioCacheService.setItemState(soughtKey, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Start queued downloads
								if (allowDownloads &&
										state == CacheItem.CacheState.QUEUED) {
									// Downloadable, non-live items in QUEUED start downloading
									// only while downloads are allowed.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.requestDownload(audioItem.uri);
									}
								}
								// Stop items marked as playing that aren't the service's current track
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentItem)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track of this playlist is set to STOPPED.
									owner.audioCacheService.setItemState(soughtKey, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// Sync the state of the service's current item
							if (samePlaylist && currentItem) {
								// The current row mirrors the service: STREAMING or PLAYING while
								// playing, PAUSED while paused; a stopped service leaves the entry
								// as it is and does not count as a change.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemState(soughtKey, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemState(soughtKey, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setItemState(soughtKey, CacheItem.CacheState.PAUSED);
								}
								result = true;
							}
						}
					}
				} else {
					// Without a bound audio service only file presence is reconciled; play states
					// are left alone.
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						audioItem = owner.playlist.getItem(index);

						if (audioItem != null) {
							String soughtKey = audioItem.uri;

							if (owner.audioCacheService.isItemAvailable(soughtKey)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(soughtKey);
								if (cacheItem.completed) {
									if (allowCaching && owner.fileExistsInCache(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemCompleted(soughtKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCaching && owner.fileExistsInCache(cacheItem.fileName)) {
										owner.audioCacheService.setItemCompleted(soughtKey, true);
									} else {
										// Move it back into the none state
										owner.audioCacheService.setItemState(soughtKey, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}

			return (result);
		}

		@Override
		protected final void onPostExecute(Object value)
		{
			// The list is redrawn only when the task was not cancelled and some entry changed.
			Boolean result = (Boolean)value;

			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
