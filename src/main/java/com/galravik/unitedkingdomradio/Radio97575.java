/*
 * Runs a radio screen that lists this activity's tracks and drives playback through a bound
 * AudioService. onCreate either builds the playlist from resource arrays or asks
 * Radio97575_PlaylistManager to load or expand it; the result comes back as a local broadcast.
 * onStart binds the service and registers three local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. The fields playlist and audioService are shared by every handler.
 * Service and playlist can arrive in either order, so both onServiceConnected and setupRecycler
 * check the autoplay request (autoPlayIndex, autoPlayPending), and whichever finds both present
 * first uses it up. Context-menu actions, track info dialogs and permission round trips keep their
 * pending state in fields, because the callbacks only get back request codes or dialog ids.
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
 * Implements the adapter's click and context-menu callbacks, so a row tap goes to onItemClick and
 * a long press goes to onCreateItemContextMenu and then onContextItemSelected.
 */
@SuppressWarnings("WeakerAccess")
public class Radio97575 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and reads the item id as
	 * the playlist index of the row.
	 */
	protected static final int MENU_GROUP_TRACK_INFO         = 6;
	protected static final int MENU_GROUP_CACHE_PLAY         = 11;
	protected static final int MENU_GROUP_CACHE_DOWNLOAD     = 12;
	protected static final int MENU_GROUP_CACHE_CANCEL       = 13;
	protected static final int MENU_GROUP_PLAY_PISODE        = 14;
	protected static final int MENU_GROUP_PLAY_TRACK         = 15;
	protected static final int MENU_GROUP_PAUSE              = 16;
	protected static final int MENU_GROUP_STOP               = 17;
	protected static final int MENU_GROUP_RESET              = 18;
	protected static final int MENU_GROUP_CACHE_DELETE       = 19;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsThenSave;
	 * onActivityResult uses it to resume the pending sound save.
	 */
	protected static final int REQUEST_OVERLAY_PERMISSION    = 50;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds both through createTrackInfoDialog and
	 * onPrepareDialog fills them on every show.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups, also used as permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Used only as a context-menu group, unlike the three codes above, which also serve as
	 * permission request codes.
	 */
	private static final int MENU_SHARE_TRACK = 4;

	/**
	 * Lower-cases the fixed class label and appends a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		String className = "Radio";
		return className.toLowerCase() + "_event";
	}

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no station chosen; onCreate replaces it with StationNames.getDefaultId, and the
	 * share actions use it to name the station when nothing better is available.
	 */
	int sourceId = -1;

	/**
	 * These two fields hold the sound action and the track that wait for a permission; -1 in both
	 * means nothing is pending. They carry the request across the system dialog or settings
	 * screen, because those callbacks return only a request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen depends only on the shared checker and the "material"
		// key.
		return parentChecker.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
        // The parent screens are listed in a resource array rather than in code.
        return getResources().getStringArray
			(R.array.activity_000_classes);
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97575_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		// Only the outer layout is set here; onCreate later inflates the radio controls into the
		// music_controls stub.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Non-null exactly while registered; onStart creates and registers it, and onStop unregisters
	 * it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks it for null, since
	 * clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef; the code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the title, time and buttons now that the service state can be read.
			updateNowPlayingUi();
			// A paused track of this playlist starts the time display blinking again, in the same
			// way as the Paused broadcast case.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			// Gives the playlist to the service. A service with no tracks takes this playlist. If
			// the service already holds the same playlist, the activity adopts the service's
			// object, so both refer to one instance and the adapter shows the service's current
			// track.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
					// Autoplay is allowed only when the service is idle: stopped, or paused on
					// some other playlist. A track of this playlist that is merely paused is left
					// for the user to resume.
					boolean canAutoPlay = audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					// An explicit index from the launch intent wins over the default of track 0.
					// Either request is used up once, whether or not it could play.
					if (autoPlayIndex >= 0) {
						if (canAutoPlay)
							playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (canAutoPlay)
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheHandle cacheClient;
    private CacheSyncTask cacheTask;
	/**
	 * Connection callbacks for the cache service; audioCacheService stays null until
	 * onServiceConnected runs, and the cache paths below fall back to startService intents while
	 * it is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is made active before the activity-specific file is passed to
			// mergeAndDeleteCache.
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97575_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheClient = null;
		}
	};

    /**
     * Non-null exactly while registered with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Turns service broadcasts into UI changes. Everything is ignored unless the service holds
	 * this same playlist, so playback started from another playlist leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message;

			if (!isPlayingThisPlaylist())
				return;

			// The state extra must be the exact name of a PlaybackState constant; valueOf throws
			// when the name is unknown or missing.
			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState enumState =
						AudioService.PlaybackState.valueOf(
								state);
				switch (enumState) {
					// While buffering, the time display blinks at 0:00 and the pause button shows,
					// since playback is about to begin.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop clears the cached
						// reference.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no-track label.
						if ((statusText != null) &&
						    !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						// The time view is made visible explicitly when blinking stops, so it is
						// not left in the hidden phase of the blink.
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change, so row content that depends on
				// playback state stays current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// Empty text turns into the no-track label. When the service is stopped and the
				// title shows something other than that label, the title is cleared instead.
				if ((message == null) || (message.length() == 0)) {
					message = getString(R.string.no_track);
				} else if ((audioService != null) &&
					   (audioService.getState() == AudioService.PlaybackState.Stopped) &&
					   (statusText != null) &&
					   !statusText.equals(getString(R.string.no_track))) {
					message = "";
				}
				setTrackTitle(message);
			} else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				// Shows the service's error text in the title line; a missing message leaves the
				// title as it was.
				message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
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
			} else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the results of the playlist manager. A loaded or expanded playlist replaces the
	 * current one. A failed load falls back to expanding from resources. Expand completion and
	 * expand errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			if ("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.ShuffleMode shuffleMode;
				Playlist.RepeatMode repeatMode;

				// Computed before the field is replaced. The service gets the new playlist only if
				// it has none or was holding the old version of this one, so the service keeps its
				// own playlist when it is playing a different one.
				boolean needRestart = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat comes only from the stored preference. Shuffle also falls back to the old
				// playlist, because the field has not been replaced yet. A reload therefore keeps
				// the user's choices.
				Playlist.RepeatMode currentRepeat = currentRepeatMode();
				repeatMode = currentRepeat;

				shuffleMode = currentPlaylistMode();

				// The manager hands the playlist over through a static slot; null keeps the old
				// playlist and skips every step below.
				Playlist loaded = Radio97575_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging runs before the adapter is updated, so the list opens on the track
					// the service is actually playing.
					mergePlaybackState(playlist);
					setupRecycler();

					// Saved right away, so the stored copy carries the restored modes and current
					// track.
					savePlaylist();

					// mergePlaybackState may already have done this, but it returns early when the
					// service holds another playlist; needRestart decides the case independently.
					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					if ((audioService != null) && isPlayingThisPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load rebuilds the playlist from the resource arrays; expandPlaylist
				// also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except no save: expandPlaylist already asks the
				// manager to save after expanding.
				Playlist.ShuffleMode shuffleMode;
				Playlist.RepeatMode repeatMode;

				boolean needRestart = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode currentRepeat = currentRepeatMode();
				repeatMode = currentRepeat;

				shuffleMode = currentPlaylistMode();

				Playlist loaded = Radio97575_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaybackState(playlist);
					setupRecycler();

					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
				// which is to stop the spinner.
				status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
					switch (plStatus) {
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

	/**
	 * Track info dialog state. It is held in fields so that onSaveInstanceState can carry an open
	 * dialog, its text and its scroll offset through recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view; onPrepareDialog restores it and showTrackInfo
	 * resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog waits and is
	 * saved as a Parcelable, so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * The last live-stream URL whose info lookup failed. Asking again for the same URL skips the
	 * network and shows the dialog without stream details.
	 */
	volatile String lastBadUrl;

	/**
	 * bindRequested stops a second bindService call while the first is still waiting for
	 * onServiceConnected; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * True on a fresh launch that was not opened from the notification; it is cleared once the
	 * service and the playlist are both available.
	 */
	private boolean autoPlayPending;

	/**
	 * Mirrors the title text even when the view is missing, so the title survives recreation.
	 */
	private String statusText;
	private boolean configChanging;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;

	private PlayerType streamType = PlayerType.STREAM;

	// For custom toolbar color support
	private int toolbarColor;
	/**
	 * Placeholders only; onCreate calls applyToolbarColor(-1), which replaces them with the
	 * toolbar theme's colors.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Result of Playlist.isExpandable for this activity's track arrays. When true, the playlist
	 * goes through the manager service (load, expand, save) and the menu shows a refresh action.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Track index requested by the launch intent, or -1 for none.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Records that a spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * Fixed switches that decide which entries onCreateItemContextMenu adds.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	private Playlist playlist;
	private int lastRotation = -1;

	private boolean blinkVisible = false;
	/**
	 * Created on the thread that creates the activity; the track info code posts dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time text while playback is paused or preparing
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility; blinkVisible holds the state to apply on the next tick.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and posts itself again only while the service is playing, so
	 * polling stops as soon as playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
	            // -1 means the service has no position, which is shown as 0:00.
	            if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
	            int position = audioService.getPosition();
	            if (position != -1)
		            setTimeText(TimeFormatter.format(position));
	            else {
		            setTimeText("0:00");
	            }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Lookup order is the stored preference, then this playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if a stored name no longer matches a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Only the stored preference counts; with none stored the result is OFF. Shuffle, by contrast,
	 * also falls back to the playlist and the service.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
		return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The index is kept in this activity's own private preferences, separate from getPrefs().
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
	 * e.g. an empty list, so 0 is stored instead. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Compares with isSamePlaylist rather than by identity, so a reloaded copy of this playlist
	 * still counts as the one the service is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
			(playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * -1 means use the text color of the toolbar theme; any other value is used as the tint
	 * itself. The highlight starts as the tint and becomes the theme's accent when the theme
	 * resolves.
	 */
	private void applyToolbarColor(int newColor) {
		if (newColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			tintColor = newColor;
		}

		highlightColor = tintColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), tintColor);
		}

		// Now set the tint on the various elements in our layouts
		ImageView playView = (ImageView) findViewById(R.id.play);
		// Every lookup may return null, because the controls come from a stub that may not have
		// inflated.
		if (playView != null)
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(tintColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(tintColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before anything else, because the receivers registered in onStart depend on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97575_activity_title);

		// Inflates the radio controls into the stub. With NO_ID the inflated root keeps the id set
		// in its own layout instead of getting a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All three buttons send clicks to onClick, which tells them apart by view id.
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

		// An id already set before onCreate is kept; otherwise the station default applies.
		if (sourceId == -1)
			sourceId = StationNames.getDefaultId(this);

		// Becomes true when the track info dialog or its progress dialog was open before
		// recreation; it changes the maximum age passed to loadPlaylist below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so recreating the activity after
			// rotation does not restart the track.
			autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Default autoplay never fires after recreation or when the activity is opened from the
		// playback notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist
		// later, so only the flags are set and the spinner resumes during expansion.
		if (!Radio97575_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Radio97575_track_types,
					R.array.Radio97575_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the maximum age passed to the manager; when track info
				// was open the value is 0 instead.
				long maxAgeMilliseconds = 86400000L;
				if (showingTrackInfo || trackInfoPending)
					maxAgeMilliseconds = 0L;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// A playlist that needs no expansion is built in memory straight from the resource
				// arrays, with no manager round trip.
				final Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				// Joins to "Radio97575/radio_playlist_468639_504518_97575", the same path
				// expandPlaylist uses, so both builds identify the same playlist.
				expander.path =
						"Radio97575" +
						"/" +
						"radio_playlist" +
						"_" + "468639" +
						"_" + "504518" +
						"_" + "97575";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio97575_track_files,
						R.array.Radio97575_track_titles,
						R.array.Radio97575_track_descriptions,
						R.array.Radio97575_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = currentPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this class's full name, e.g.
				// "com.galravik.unitedkingdomradio.Radio97575".
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				setupRecycler();
			}
		} else {
			// Expandability is computed only on a fresh start; after recreation the saved flags
			// are used instead.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
						R.array.Radio97575_track_types,
						R.array.Radio97575_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio97575_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final int adSpaceId = R.id.contentAdLayout;
		final LinearLayout adSpace = (LinearLayout) findViewById(adSpaceId);
		// onDelayedAdLoad repeats this call for the case where ads become available later.
		AdManager.loadBanner(this, adSpace);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final int adSpaceId = R.id.contentAdLayout;
		final LinearLayout adSpace = (LinearLayout) findViewById(adSpaceId);
		AdManager.loadBanner(this, adSpace);
	}

	/**
	 * Saves the fields that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is omitted and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Finds the view on first use and caches it; a missing view makes the call do nothing.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is stored before the view lookup, so the text is kept for saving even when the
	 * view is absent.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows.
	 * Whenever both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Selects the index, gives the whole playlist to the service and sends a play intent with that
	 * index. Nothing is sent when the service is not bound or the adapter has no item at the
	 * index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing the cached view makes updateNowPlayingUi write the new title, because
				// it sets the title only when this reference is null.
				trackTitleView = null;
				// startService keeps the service alive beyond the binding; the bind here covers
				// the case where the connection is not yet up.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps playlists. It restores the scroll
	 * position and then handles pending autoplay by the same rules as onServiceConnected.
	 */
	private void setupRecycler() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio97575));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListIndex();

		// Without a service the autoplay flags stay set, so onServiceConnected can still use them.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void mergePlaybackState(Playlist newPlaylist) {
		// Without a service, or with a null new playlist, nothing happens, including no
		// setPlaylist call.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// equals(Object) compares against the playlist object about to be replaced. When
				// the service already holds that object, only the playback state is copied.
				if (!servicePlaylist.equals((Object) playlist)) {
					// If the service plays some other playlist, the method returns before
					// setPlaylist and the service keeps its own playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service playlist's index is trusted only if it points at the item the
					// service is actually playing. Otherwise the item is looked up in the new
					// list, first by equality and then by uri. For example, a stale index 2 with
					// the playing uri now at position 4 gives 4.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					// An index that is invalid in the new list, such as -1 when the item is gone,
					// leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// The service now holds the new object, so later isPlayingThisPlaylist checks compare
			// against it.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// Play sends the playlist's current index, or 0 without a playlist; nothing happens until
		// the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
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
			// While the service plays this playlist it moves to the previous track itself;
			// otherwise only the selection in the list moves, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes and shows a toast naming the new one.
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first, so restoreListIndex can bring it back once
				// the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries count as handled only when a playlist exists.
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
			case R.id.share:
				String message = "";
				// The share text is built from the now-playing text and then the shareable uri.
				// For example, a title "X" with a uri gives listening_to("X") followed by a space
				// and the uri.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					// Only a shareable uri is added; without a title, the uri alone becomes the
					// message.
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = describeItem(playlist.getCurrentItem());
				}
				// describeItem gives an empty text for an item with neither title nor uri, so the
				// fallback is reached after the playlist branch too.
				if (message.length() == 0)
					message = getString(R.string.listening_to, StationNames.getName(this, sourceId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist objects, which may be the
	 * same object. It then commits the mode, so currentPlaylistMode returns it from now on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * The service gets the mode through its setter; the playlist field and the stored preference
	 * are updated as well.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * A named file, unlike getPreferences, which holds the list index; it stores the shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(
				"com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created once and then reused, with its text replaced on each call.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * -1 means no swatch color, so the controls keep their background; the text color is still
	 * applied, and -1 there again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(swatchTextColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on each start, so a change to the player type in preferences takes effect when the
		// activity returns.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binding alone creates the service with BIND_AUTO_CREATE; playback only starts later
		// through startService intents.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.galravik.unitedkingdomradio.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The receivers are registered through LocalBroadcastManager, so only broadcasts from this
		// process reach them. onStop nulls each one, so every start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// Covers a service that is already bound when the activity restarts.
		updateNowPlayingUi();
	}

	/**
	 * Acts only while the service holds this playlist; otherwise the current display stays as it
	 * is.
	 */
	private void updateNowPlayingUi() {
		if ((audioService != null) &&
		    isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
			    // The title is written only when the cached view is null, which happens after
			    // playTrack or onStop clears it.
			    if (trackTitleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
			    int position = audioService.getPosition();
			    if (position != -1)
				    setTimeText(TimeFormatter.format(position));
			    else {
				    setTimeText("0:00");
			    }
			    // The updater is removed before it is posted again, so repeated calls do not stack
			    // extra posts on this view.
			    if (audioService.isPlaying() && (currentTimeView != null)) {
				    currentTimeView.removeCallbacks(progressUpdater);
				    currentTimeView.postDelayed(progressUpdater, 1000);
			    }
			} else
			    setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves only when the playlist is managed and the manager is not already saving or
		// expanding.
		if (playlistExpandable &&
			!Radio97575_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling with interruption stops the loop in doInBackground, which checks isCancelled
		// on every item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when only a bind was requested, since a pending bind still holds the
		// connection.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Cached views are cleared so the next handlers look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only managed playlists are refreshed here. Status EXPANDED starts a new expand; SAVED
		// reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97575_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Before Android M there is no runtime check for writing settings, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                ok = false;
        }

        return ok;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (canWriteSettings()) {
                // The result code of the settings screen is ignored; the permission is checked
                // again instead, and a pending save resumes only if it is now granted.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Asks the manager to read the JSON file; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.action.LOAD",
				null,
				this,
				Radio97575_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97575_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.action.SAVE",
				null,
				this,
				Radio97575_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97575_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is filled before the
		// intent is sent.
		Radio97575_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void expandPlaylist() {
		// Uses the application context, so the intent does not hold on to this activity.
		final Intent intent =
				new Intent(
						"com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio97575_PlaylistManager.class);

		// Builds a playlist with no tracks but with the same path and modes as the resource build
		// in onCreate; the manager fills it from the resource ids passed below.
		final Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Radio97575/radio_playlist_468639_504518_97575";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		final Playlist playlist = expander.build();
		Radio97575_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra(
				"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97575_track_files);
		intent.putExtra(
				"com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97575_track_titles);
		intent.putExtra(
				"com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97575_track_descriptions);
		intent.putExtra(
				"com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97575_track_types);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97575_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		startRefreshAnimation();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry carries the row index as its item id and the action as its group. An invalid
		// index yields an empty menu.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(
						MENU_GROUP_TRACK_INFO,
						index,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries also need a phone radio.
			if (ringtoneAllowed && hasCellularRadio()) {
				menu.add(
						REQUEST_SET_RINGTONE,
						index,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(
						REQUEST_SET_NOTIFICATION,
						index,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(
						REQUEST_SET_ALARM,
						index,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(
						MENU_SHARE_TRACK,
						index,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager =
				(TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a radio.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// -1 is not a row index, so such items go to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// The item is remembered, and onPrepareDialog for the progress dialog starts
					// the actual lookup.
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case REQUEST_SET_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings permission comes first; saveWithStoragePermission then
					// handles storage permission before setAsSound runs.
					if (canWriteSettings()) {
						saveWithStoragePermission(
								REQUEST_SET_RINGTONE,
								index);
					} else {
						requestWriteSettingsThenSave(REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveWithStoragePermission(
								REQUEST_SET_NOTIFICATION,
								index);
					} else {
						requestWriteSettingsThenSave(REQUEST_SET_NOTIFICATION, index);
					}
				}
				break;
			case REQUEST_SET_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveWithStoragePermission(
								REQUEST_SET_ALARM,
								index);
					} else {
						requestWriteSettingsThenSave(REQUEST_SET_ALARM, index);
					}
				}
				break;
			case MENU_SHARE_TRACK:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							// describeItem returns an empty string when the item has neither title
							// nor uri, so the station name is used instead.
							if (message.length() == 0)
								message = getString(R.string.listening_to, StationNames.getName(this, sourceId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			case MENU_GROUP_CACHE_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // two do not match each other.
                        int nextId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackName = audioItem.title;
                        final Intent playIntent = new Intent(
                                "com.galravik.unitedkingdomradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97575_PlaylistManager.getPreferencesName());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackName);
                        }
                        // The play intent carries a second PendingIntent that reloads the playlist
                        // file.
                        final Intent playlistIntent = Radio97575_PlaylistManager.createLoadIntent(
                                this, "Radio97575_playlist.json");
                        final PendingIntent pl = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", pl);
                        final PendingIntent pi = PendingIntent.getService(this, nextId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pi != null) {
                            // Downloads through the bound cache service when there is one,
                            // otherwise through a DOWNLOAD intent; both hand over the play
                            // PendingIntent to fire after the download.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent(
                                        "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
					}
				}
				break;
			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service, the request goes by intent and autoplay
						// is off.
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case MENU_GROUP_CACHE_CANCEL:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Both play groups take the same path as tapping the row.
			case MENU_GROUP_PLAY_PISODE:
			case MENU_GROUP_PLAY_TRACK:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause acts only on the row that is the current track of the playlist the service
			// holds.
			case MENU_GROUP_PAUSE:
				if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_GROUP_STOP:
				if ((audioService != null) &&
					(playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_GROUP_RESET:
				if ((audioService != null) &&
					(playlist != null)) {
					boolean reset = false;
					// For the current track of the service's playlist, playback is reset as well.
					// For any other track, only its stored progress is zeroed, which needs the
					// cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file through the bound service, or by DELETE intent when the
			// service is not bound.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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

	private void setAsSound(final int trackIndex, final int ringtoneType) {
		// Checks run in order: mounted external storage, a valid item, not a live stream, then a
		// phone radio for the ringtone type.
		if (!isExternalStorageMounted()) {
			final String name = soundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
        }

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String name = soundTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, name);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (hasCellularRadio() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)){
					// The folder is passed with the item, so the service can resolve a relative
					// file name.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws.
	 */
	private String soundTypeName(int type) {
		int nameId = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The pending fields are set before asking, so onRequestPermissionsResult can find the track.
	 * The request code sent to the system is the sound type.
	 */
	private void saveWithStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first; only OK requests the
			// permission, and any other answer clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Radio97575.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				String prompt =
						getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(
						Radio97575.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With the permission already granted, the sound is set at once and the pending state
			// is cleared.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

    @Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Asks for confirmation before leaving for the system settings page; cancel, the negative
	 * button and any other button clear the pending request.
	 */
	private void requestWriteSettingsThenSave(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final String prompt =
			getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Targets this package's entry on the write-settings page; the result
						// returns to onActivityResult under REQUEST_OVERLAY_PERMISSION.
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(prompt, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(
			final String prompt,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A null URL counts as not new, so it goes straight to the empty-info path.
	 */
	private boolean isNewBadUrl(String badUrl) {
		return ((badUrl != null) && !badUrl.equals(lastBadUrl));
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Now-playing items add
	 * a space and the uri. With no title the uri alone is used. A non-empty result is wrapped in
	 * listening_to; with neither title nor uri the result is empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String title = "";

		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					// For example, with no artist, album "B" and year "2001", the suffix becomes "
					// (B, 2001)".
					String titleSuffix = " (";
					if (hasArtist) {
						titleSuffix += artist;
						if (hasAlbum)
							titleSuffix += ", " + album;
						if (hasYear)
							titleSuffix += ", " + year;
					} else if (hasAlbum) {
						titleSuffix += album;
						if (hasYear)
							titleSuffix += ", " + year;
					} else if (hasYear) {
						titleSuffix += year;
					}

					titleSuffix += ")";
					itemTitle += titleSuffix;
				}
				if (audioItem.hasShareableUri())
					title = ((itemTitle.length() > 0) ? itemTitle + " " : itemTitle) + audioItem.uri;
				else
					title = itemTitle;
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0))
					title = audioItem.uri;
			}
		}

		// A non-empty result is wrapped in the listening_to string resource.
		return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
	}

	private Dialog createTrackInfoDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				// The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
				// can reach its child views.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog
				// builds it again and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
		}

		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
			case DIALOG_GETTING_TRACK_INFO:
				return createTrackInfoDialog(id);
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs on every showDialog. Each section's heading, rule line and text are shown only
			// when that section's text is non-empty.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout, when the restored offset
						// can take effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// The progress dialog itself starts the lookup. Without an item, the dialog is removed
			// in a later message rather than during prepare.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams query stream info unless this URL failed last time; onError records
				// the URL so the next request skips the network.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadUrl(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
							public void onResolved(TrackInfo2 info) {
								showTrackInfo(audioItem, info);
							}

							public void onError(String url, int code) {
								lastBadUrl = audioItem.uri;
								showTrackInfo(audioItem, TrackInfo2.empty());
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(audioItem, info);
						}
					};
					// Bundled assets are opened through a file descriptor, prefixed by the
					// playlist folder. For example, folder "music" and uri "a.mp3" give
					// "music/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor assetFileDescriptor =
									getAssets().openFd(filename);
							assetTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							// A missing asset clears the pending state and removes the progress
							// dialog without showing info.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
								});
							}
						}
					} else {
						// Items that are neither assets nor live streams are read as files from
						// their uri.
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(audioItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					});
				}
			}
			break;
		}
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
		// The task fields are cleared at once; the dialog work is posted through the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String description = "";
					if ((info != null) && (info != TrackInfo2.empty())) {
						String NL = System.getProperty("line.separator");
						// Joins the item title and the song title with a blank line between them.
						// For example, "Radio One" and "Hit" give "Radio One", an empty line, then
						// "Hit".
						trackInfoTitle = info.getSongTitle();
						if (trackInfoTitle.length() > 0)
							trackInfoTitle = audioItem.title + NL + NL + trackInfoTitle;
						else
							trackInfoTitle = audioItem.title;
						// Builds the stream status section one fact per line: online or offline,
						// current and unique listeners, peak, maximum and bitrate.
						description += getString((info.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						description += NL + getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						description += NL + getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						description += NL + getString(R.string.metadata_max_listeners,
								info.maxListeners);
						description += NL + getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					// Artist, album and year do not apply to streams and are blanked, so
					// onPrepareDialog hides those sections.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog fills the view only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Only file info opens the track info dialog. A null result (the file could not be read) just
	 * removes the progress dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (info != null) {
						String NL = System.getProperty("line.separator");
						trackInfoTitle = info.title;
						// The same title join as the stream version: the item title, a blank line,
						// then the file's own title.
						if (trackInfoTitle.length() > 0)
							trackInfoTitle = audioItem.title + NL + NL + trackInfoTitle;
						else
							trackInfoTitle = audioItem.title;
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause, so returning to the screen restores the list position.
		saveListState();

		configChanging = false;
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDestroy() {
		// Stops the lookup, the blinking and the one-second polling before the activity goes away,
		// and drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its icon; otherwise it is removed from
		// the menu.
		if (shareMenuShown) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept in a field so the spinner methods can swap its action view; a
		// spinner requested earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	protected void startRefreshAnimation() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(R.layout.refresh_progress);
		// If the item does not exist yet, progressWhenReady records the request for
		// onCreateOptionsMenu.
		progressWhenReady = refreshMenuItem == null;
	}

	protected void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressWhenReady = false;
	}

	/**
	 * Compares every playlist item with its cache record in the background and returns whether any
	 * record changed; onPostExecute redraws the list when something changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Every step reads through this field, so it must be assigned before execute.
		 */
		Radio97575 radio;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;

			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				// Completed downloads are kept only while isCachingAllowed is true; queued items
				// are requested only while isDownloadAllowed is true.
				boolean cacheWifiPods =
						NetworkState.isCachingAllowed();
				boolean cacheCellularPods =
						NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					boolean matches =
							radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with an empty
					// item instead of the service's current one.
					AudioItem currentAudioItem = matches ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = radio.playlist.size();
					for (int k = 0; (k < numItems) && !isCancelled(); k++) {
						AudioItem item = radio.playlist.getItem(k);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentAudioItem);
						// Only items that already have a cache record are checked against it.
						if (radio.audioCacheService.isItemAvailable(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(uri);
							// A completed record stays completed only when caching is allowed and
							// its named file exists on disk; otherwise the flag is cleared.
							if (cacheItem.completed) {
								boolean ok;
								ok = cacheWifiPods && (radio.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(radio.audioCacheService.getItemPath(cacheItem.fileName))).exists();
								if (!ok) {
									radio.audioCacheService.setItemCompleted(uri, false);
									changed = true;
								}
							} else {
								// A DOWNLOADED record is promoted to completed when its file
								// exists, and otherwise drops back to NONE.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean ok;
									ok = cacheWifiPods && (radio.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (ok)
										radio.audioCacheService.setItemCompleted(uri, true);
									else
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items get a download request. PLAYING or STREAMING marks left
							// on anything but the service's current item become STOPPED.
							if (cacheCellularPods && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.requestDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								if (!matches || !isCurrentItem) {
									radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (matches && isCurrentItem) {
							final AudioCacheService cache = radio.audioCacheService;
							if (radio.audioService.isPlaying()) {
								boolean isStreaming = radio.audioService.isStreaming();
								cache.setItemState(uri,
										isStreaming ?
												CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (radio.audioService.isPaused()) {
								cache.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service there is no current item, so only the file checks run.
					int numItems = radio.playlist.size();
					for (int k = 0; (k < numItems) && !isCancelled(); k++) {
						AudioItem item = radio.playlist.getItem(k);
						if (item == null)
							continue;
						String uri = item.uri;
						if (radio.audioCacheService.isItemAvailable(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(uri);
							if (cacheItem.completed) {
								boolean needReset;
								needReset = !cacheWifiPods || (radio.audioCacheService == null) ||
										(cacheItem.fileName == null) ||
										(cacheItem.fileName.length() == 0) ||
										!(new File(radio.audioCacheService.getItemPath(cacheItem.fileName))).exists();
								if (needReset) {
									radio.audioCacheService.setItemCompleted(uri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean ok;
									ok = cacheWifiPods && (radio.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(radio.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (ok)
										radio.audioCacheService.setItemCompleted(uri, true);
									else
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cache = radio.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			boolean changed = result.booleanValue();

			// A cancelled task leaves the list as it is even when records changed.
			if (!isCancelled() && changed && (radio.recyclerView != null)) {
				RecyclerView.Adapter adapter =
						radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
