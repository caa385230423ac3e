/*
 * Runs a radio playlist screen. It lists a Playlist's tracks in a RecyclerView, hands playback to
 * a bound AudioService, and keeps the play/pause buttons, seek bar and time text in step with the
 * service's local broadcasts. When the resource arrays mark the playlist as expandable,
 * Radio97566_PlaylistManager loads a saved copy or rebuilds it and answers by broadcast, and
 * PlaylistManagerReceiver adopts the result; otherwise the playlist is built directly in onCreate.
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them. Auto-play requests wait in autoPlayTrack and autoPlayPending until a playlist
 * and a service both exist, whichever arrives second.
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
import android.content.res.Resources;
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
 * The activity serves as the click listener for the control buttons and as both PlaylistAdapter
 * callbacks; refreshPlaylistAdapter passes `this` for all three when it builds the adapter.
 */
public class Radio97566 extends AndromoActivity implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

	/**
	 * Sentinel meaning "take the colour from the toolbar theme". As an ARGB int, -1 equals opaque
	 * white 0xFFFFFFFF, so that exact colour cannot be passed through as an explicit value.
	 */
	private static final int COLOR_UNSET = -1;
	/**
	 * Ids of the managed dialogs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it. It is kept
	 * apart from codes 1 to 3, which onRequestPermissionsResult uses for ringtone, notification
	 * and alarm.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the age limit passed when reloading the
	 * saved playlist.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;
	/**
	 * Name of the saved playlist file, sent with every load, save and expand request to the
	 * playlist manager.
	 */
	private static String PLAYLIST_FILENAME = "Radio97566_playlist.json";
	private static String CACHE_FILENAME = "Radio97566_cache.dat";
	private static boolean initialized = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate fills in the default station; share falls back to that station's
	 * name.
	 */
	int stationId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True only on a fresh launch that did not come from a notification. It asks for track 0 to
	 * start once both playlist and service are ready, and it is cleared after one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from saved state
	 * so a rotation keeps the item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * replays the request once the item is found.
	 */
	private boolean refreshAnimating;
	private boolean retainingInstance;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. When set it takes
	 * precedence over autoPlayPending, and both are cleared after the first attempt.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is kept even when no view exists, saved across
	 * recreation and compared with the no_track string.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks, while bindingStarted marks a bindService call
	 * whose connection may not have arrived yet. onStart checks both to avoid a second bind, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * Runs when the audio service binds; from here on audioService is available to every other
	 * method.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			int position;
			Playlist svcPlaylist;

			// The binder carries a reference to the service. The code checks for a null result
			// before using audioService below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A service already paused on this playlist makes the time text start blinking again.
			if ((audioService != null) && (isPlayingThisPlaylist()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// When the service has no tracks it takes this playlist. When it holds the same
			// playlist, this screen adopts the service's instance so both share one current index
			// and state. Any other playlist in the service is left alone.
			if ((playlist != null) && (audioService != null)) {
				svcPlaylist = audioService.getPlaylist();
				if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
					//initially, the playlist is set to match the activity's variable
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				// Starting is allowed only when the service is stopped, or paused on a different
				// playlist. Example: service paused on this playlist gives false, so its position
				// is kept; service paused elsewhere gives true.
				boolean canStart = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track wins over autoPlayPending. Both flags are cleared even when
				// canStart is false, so the request fires at most once.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						// A plain auto-play request starts from the first track.
						position = 0;
						if ((position >= 0) && canStart) {
							playTrackAt(position);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Connection for the cache service. Once bound, it makes the shared cache file active and then
	 * passes this screen's own cache file name to mergeAndDeleteCache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending cache handle is dropped together with the connection.
			loadTask = null;
		}
	};
	private CacheHandle loadTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one showing rather than
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * The trackInfo* fields hold what DIALOG_TRACK_INFO shows. showTrackInfoDialog writes them,
	 * onPrepareDialog reads them, and onSaveInstanceState carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. When it is non-null after a restore, onCreate treats
	 * the restart as orientationChanged and reloads the playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup. It is cancelled when the loading dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * URL of the last stream whose status lookup failed with a recorded error code; isNewErrorHtml
	 * compares against it so that stream is not queried again. It is written from the stream-info
	 * error callback.
	 */
	volatile String lastBadHtml;
	// UI defaults
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	private CacheSyncTask cacheSyncTask;
	/**
	 * These flags decide which context-menu entries appear and which group handlers act; nothing
	 * in this class reassigns them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Each tick flips the current-time text between visible and invisible, used as the paused
	 * indicator. blinkVisible carries the phase between ticks.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables touch views there even
	 * when a task callback posts them.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Updates the time text, and the seek bar if present, then reposts itself one second later
	 * while the service is playing. The chain stops on its own when playback stops and is removed
	 * in onStop.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			int currentTime;
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				currentTime = audioService.getPosition();
				// A position of -1 means the service has none, and the text shows "0:00".
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Without a seek bar the runnable posts itself on the time view instead;
				// setCurrentTimeText has already looked that view up.
				currentTime = audioService.getPosition();
				if (currentTime != -1) {
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * True only for a non-null URL that differs from the last failed one. Example: lastBadHtml
	 * "a", argument "b" gives true; "a" gives false; null gives false.
	 */
	private boolean isNewErrorHtml(String errorHtml) {
		if (errorHtml == null) {
			return false;
		}
		if (!errorHtml.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * False without a cache service or for a null or empty path. Otherwise the cache service maps
	 * the stored file name to a path and the file's presence on disk decides.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
				new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Called from lookup callbacks. infoTask and pendingTrackItem are cleared at once so a later
	 * restore does not restart the lookup, and the UI work is posted to the main-thread handler.
	 */
	void showTrackInfoDialog(final AudioItem track, final TrackInfo2 trackInfo) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String NL, title, shoutcastInfo;
					boolean hasMetaData;

					// The progress dialog is removed, not dismissed, so the next showDialog
					// rebuilds it and onPrepareDialog starts a fresh lookup.
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					// The shared empty TrackInfo2 is matched by reference, and it counts the same
					// as null.
					if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
						hasMetaData = false;
					} else {
						hasMetaData = true;
					}
					if (hasMetaData) {
						NL = System.getProperty("line.separator");
						title = trackInfo.getSongTitle();
						if (title.length() > 0) {
							// Example: track title "Station" and song "Song" give "Station", two
							// line separators, then "Song"; an empty song leaves just "Station".
							title = track.title + NL + NL + title;
						} else {
							title = track.title;
						}
						// Any non-zero status reads as online.
						if (trackInfo.status != 0) {
							shoutcastInfo = getString(R.string.metadata_status_online);
						} else {
							shoutcastInfo = getString(R.string.metadata_status_offline);
						}
						shoutcastInfo += NL;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
								Integer.valueOf(trackInfo.currentListeners),
								Integer.valueOf(trackInfo.uniqueListeners));
						shoutcastInfo += NL;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
								Integer.valueOf(trackInfo.peakListeners));
						shoutcastInfo += NL;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
								Integer.valueOf(trackInfo.maxListeners));
						shoutcastInfo += NL;
						shoutcastInfo += getString(R.string.metadata_bitrate,
								Integer.valueOf(trackInfo.bitrate));
					} else {
						title = track.title;
						shoutcastInfo = "";
					}
					// Artist, album and year are blanked because this dialog's sources do not fill
					// them; onPrepareDialog then hides those rows.
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist objects, which can be separate
	 * instances. It then stores the mode under PLAYLIST_MODE, where getPlaylistMode reads it
	 * first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist svcPlaylist;
		SharedPreferences settings;
		SharedPreferences.Editor ed;

		svcPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}
		settings = getPrefs();
		if (settings != null) {
			ed = settings.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and phone
	 * service for ringtones only. The first failure shows a long toast and returns; otherwise
	 * SetRingtoneService receives the item, playlist folder and type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		AudioItem selectedItem;
		Intent intent;

		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist.isValidIndex(position)) {
			selectedItem = playlist.getItem(position);
		} else {
			selectedItem = null;
		}
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Devices without phone service can still set notification and alarm sounds; only the
		// ringtone type is refused.
		if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(
					this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		intent = new Intent(Radio97566.this, SetRingtoneService.class);
		intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventPrefix() {
		String adj = "Radio";
		return adj.toLowerCase() + "_event";
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ((tMgr == null) || (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String extStorageState;
		boolean mediaAvailable;

		extStorageState = Environment.getExternalStorageState();
		mediaAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState);
		return mediaAvailable;
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in refreshAnimating for
	 * onCreateOptionsMenu. If it exists, the progress view is set and the flag is cleared.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshAnimating = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is reloaded from the service
	 * only when trackTitleView is null, which playTrackAt and onStop arrange.
	 */
	private void updateNowPlayingUi() {
		String text;
		int currentTime;

		if ((audioService == null) || (!isPlayingThisPlaylist())) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				text = audioService.getNowPlayingText();
				setTrackTitle(text);
			}
			currentTime = audioService.getPosition();
			if (currentTime != -1) {
				setCurrentTimeText(TimeFormatter.format(currentTime));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					// Removing before posting keeps a single one-second progress chain running,
					// even when this method is called repeatedly.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the `which` argument. Dismissal
	 * without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
										  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		if ((message == null) || (message.length() == 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The request code and index are stored first because a permission answer arrives later, in
	 * onRequestPermissionsResult. Codes map 1 to ringtone, 2 to notification and 3 to alarm;
	 * without storage permission the method only asks and returns.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio97566.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		// After a direct set the pending pair is reset to -1, the value onActivityResult treats as
		// "nothing waiting".
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to open the system write-settings screen for this app. onActivityResult picks
	 * up WRITE_SETTINGS_REQUEST, re-checks the grant and resumes through setRingtoneWithPermission
	 * with the stored code and index.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings screen directly on this app's
								// entry.
								intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * COLOR_UNSET takes the text colour from the toolbar theme, keeping the current value if the
	 * theme attribute does not resolve; any other value is used as given. The play, pause and stop
	 * icons and both texts are then tinted with it.
	 */
	private void applyToolbarColors(int textColorNew) {
		ImageView img;
		TextView txt;
		int theme;

		if (textColorNew == COLOR_UNSET) {
			theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			textColor = textColorNew;
		}
		// The accent starts as the text colour and is replaced by the theme's accent, with
		// textColor as that lookup's fallback argument.
		accentColor = textColor;
		theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils
					.getThemedContext(this, theme), textColor);
		}
		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(textColor);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(textColor);
		}
		img = (ImageView) findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The view is looked up lazily and cached; with no such view in the layout, the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the local playlist's cursor first, so the playlist handed to the service already
	 * points at the track. Without an adapter item at that index nothing plays; without a service
	 * only the cursor moves.
	 */
	private void playTrackAt(int index) {
		AudioItem track;
		PlaylistAdapter adapter;
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(index);
		} else {
			track = null;
		}
		if (track == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateNowPlayingUi reload the now-playing text
			// for the new track.
			trackTitleView = null;
			// If the service is not bound yet, binding with the same intent means
			// onServiceConnected refreshes the UI; otherwise the refresh happens here.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Asks the playlist manager to read the saved file, passing maxAge in milliseconds. The answer
	 * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one triggers expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAge) {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.action.LOAD",
				null, this, Radio97566_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist's path and modes are placed in the manager's static slot before its service
	 * starts, and the track data goes as resource array ids. The result arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander expander;

		intent = new Intent("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio97566_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97566/radio_playlist_468639_504518_97566";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here; PlaylistManagerReceiver reapplies the saved repeat mode after
		// expansion.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio97566_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97566_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97566_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97566_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97566_track_types);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Named preferences shared by any activity that opens the same name; list position uses
	 * getPreferences instead, which is per activity.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The saved mode wins, and an unknown stored name makes valueOf throw. Otherwise the local
	 * playlist, then the service, then SEQUENTIAL supply the mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode;

		mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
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
	 * Saved repeat mode, or OFF when none is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The adapter is created once, then only given the new playlist, and the saved scroll position
	 * is re-applied. The auto-play check repeats the one in onServiceConnected and covers the case
	 * where the playlist arrives after the service.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio97566));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack < 0) {
				if (autoPlayPending) {
					boolean samePlaylist;
					samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			} else {
				boolean samePlaylist;
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
		}
	}

	private void restoreListScroll() {
		// Index saved by saveListState, or 0 when nothing is stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the service starts, and the service
	 * writes it to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.action.SAVE",
				null, this, Radio97566_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio97566_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListState() {
		int pos;
		SharedPreferences prefs;
		SharedPreferences.Editor ed;

		if (layoutManager != null) {
			// -1 means no row is fully visible; it is stored as 0.
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			prefs = Radio97566.this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
					// Playback state and current index are written next to the scroll position.
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist counts as the same playlist as this screen's by
	 * isSamePlaylist, not necessarily the same object.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still has the
	 * latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing on another playlist counts as not playing here. Exactly one of play or pause is
		// visible once both views exist.
		playing = playing && (isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Repeat goes to the service through setRepeatMode and onto the local playlist, then is stored
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		SharedPreferences settings;
		SharedPreferences.Editor ed;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		settings = getPrefs();
		if (settings != null) {
			ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
	 * different playlist, the method returns without handing anything over.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		Playlist svcPlaylist;
		int current;
		AudioItem track;

		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			Playlist.checkState();
			if (!svcPlaylist.equals(playlist)) {
				if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// When the service's index is -1 or points at a different item than it is playing,
				// the playing item is searched in the new list, first as an item and then by URI.
				// Example: playing item at index 4 of the new list gives current 4; not found
				// gives -1, and the index is left unchanged.
				current = svcPlaylist.getCurrentIndex();
				if ((current == -1) ||
						(!AudioItem.areSame(svcPlaylist.getItem(current), audioService.getCurrentItem()))) {
					track = audioService.getCurrentItem();
					if (track != null) {
						current = newPlaylist.indexOf(track);
						if (current == -1) {
							current = newPlaylist.indexOfUri(track.uri);
						}
					} else {
						current = -1;
					}
				}
				if (newPlaylist.isValidIndex(current)) {
					newPlaylist.setCurrentIndex(current);
				}
			}
			// The service's playback state is copied so adapters render the new instance as
			// playing or paused.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with what the service
	 * is playing. It returns Boolean true if any record changed, and onPostExecute then redraws
	 * the list; the activity field must be set before execution.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object> {
		Radio97566 activity;

		@Override
		protected void onCancelled() {
			return;
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean storageAvailable;
			boolean downloadAllowed;
			AudioItem playingItem;
			boolean samePlaylist;
			boolean trackHasChanged;
			boolean trackIsPlaying;
			int trackCount, i;
			AudioItem track;
			String source;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			boolean trackIsDownloaded;

			// Nothing is touched and false is returned without a playlist or a cache service.
			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				if (activity.playlist == null) {
					return new Boolean(false);
				} else {
					return new Boolean(false);
				}
			}
			trackHasChanged = false;
			storageAvailable = NetworkState.isCachingAllowed();
			downloadAllowed = NetworkState.isDownloadAllowed();
			if (activity.audioService != null) {
				// When the service is on another playlist, the empty item is used so no track here
				// counts as playing.
				samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (samePlaylist) {
					playingItem = activity.audioService.getCurrentItem();
				} else {
					playingItem = AudioItem.empty();
				}
				trackCount = activity.playlist.size();
				for (i = 0; (i < trackCount) && (!isCancelled()); ++i) {
					track = activity.playlist.getItem(i);
					if (track == null) {
						continue;
					}
					source = track.uri;
					trackIsPlaying = track.isSameTrack(playingItem);
					if (activity.audioCacheService.isItemAvailable(source)) {
						cacheItem = activity.audioCacheService.getItem(source);
						// A completed record whose file is missing, or whose storage is not
						// allowed, loses its completed flag. A DOWNLOADED record becomes completed
						// if the file exists and reverts to NONE if not. Example: file deleted
						// outside the app gives NONE and a redraw.
						if (cacheItem.completed) {
							trackIsDownloaded = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
							if (!trackIsDownloaded) {
								activity.audioCacheService.setItemCompleted(source, false);
								trackHasChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							trackIsDownloaded = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
							if (trackIsDownloaded) {
								activity.audioCacheService.setItemCompleted(source, true);
							} else {
								activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
							}
							trackHasChanged = true;
						}
						//download queued items
						cacheState = cacheItem.state;
						// Queued items are requested only while downloading is allowed, and only
						// for downloadable tracks that are not live streams.
						if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (track.isDownloadable() && (!track.type.isLiveStream())) {
								activity.audioCacheService.requestDownload(track.uri);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
							if ((!samePlaylist) || (!trackIsPlaying)) {
								activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
								trackHasChanged = true;
							}
						}
					}
					// The track now playing gets STREAMING, PLAYING or PAUSED to match the
					// service; a stopped service leaves its mark as is.
					if (samePlaylist && trackIsPlaying) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemState(source, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemState(source, CacheItem.CacheState.PLAYING);
							}
							trackHasChanged = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemState(source, CacheItem.CacheState.PAUSED);
							trackHasChanged = true;
						}
					}
				}
			} else {
				// Without the audio service only the file-existence checks run.
				trackCount = activity.playlist.size();
				for (i = 0; (i < trackCount) && (!isCancelled()); ++i) {
					track = activity.playlist.getItem(i);
					if (track == null) {
						continue;
					}
					source = track.uri;
					if (activity.audioCacheService.isItemAvailable(source)) {
						cacheItem = activity.audioCacheService.getItem(source);
						if (cacheItem.completed) {
							trackIsDownloaded = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
							if (!trackIsDownloaded) {
								activity.audioCacheService.setItemCompleted(source, false);
								trackHasChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							trackIsDownloaded = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
							if (trackIsDownloaded) {
								activity.audioCacheService.setItemCompleted(source, true);
							} else {
								activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
							}
							trackHasChanged = true;
						}
					}
				}
			}
			return new Boolean(trackHasChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean playlistChanged;

			// A task cancelled in onStop does not touch the list.
			if (isCancelled()) {
				return;
			}
			playlistChanged = (Boolean) result;
			if ((playlistChanged) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
			String action;

			action = intent.getAction();
			if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded file is adopted, a missing file triggers
	 * expansion, an expansion result is adopted, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean startAudioService;
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided against the old local playlist before it is replaced. The result is true
				// only when the service exists and holds either no playlist or this same playlist.
				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						(!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					startAudioService = false;
				} else {
					startAudioService = true;
				}
				// Read before adoption, because getPlaylistMode falls back to the old playlist's
				// shuffle mode when nothing is saved.
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio97566_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Order matters. The loaded copy is adopted, then the stored repeat and
					// shuffle are reapplied. It is synced with the service before the adapter redraws,
					// and saved last.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (startAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// The now-playing bar and the blinking are refreshed because the service may
					// already be playing or paused on this playlist.
					updateNowPlayingUi();
					if ((audioService != null) && (isPlayingThisPlaylist()) &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						(!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					startAudioService = false;
				} else {
					startAudioService = true;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio97566_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Same adoption as a load, without savePlaylist, since the expand request
					// already asked the manager to save after expanding.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (startAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the animation even when no playlist was returned.
				stopRefreshAnimation();

			} else if (!"com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.ERROR".equals(action)) {

				String errorStatus = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

	/**
	 * Every broadcast is ignored unless the service holds this playlist; that check runs before
	 * the action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String state;
			AudioService.PlaybackState playbackState;
			int tPlayerType;
			RecyclerView.Adapter adapter;
			int position;
			String text;

			action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				tPlayerType = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// A stop resets the seek bar and time, shows the play button and ends the
					// blinking with the time visible. The title is blanked unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and the service's now-playing text,
					// with the time at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the blinking time text that marks
					// the pause.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// After any state change the list redraws so rows can show the new state.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A missing extra gives position 0. The seek bar is updated only when one has been
			// looked up.
			if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					position = intent
							.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra(
							"com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent
						.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, a title other than no_track is
				// blanked, matching what the Stopped case does.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}
			if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				text = intent
						.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
				return;
			}
		}
	}

	/**
	 * Managed dialogs are created once and cached until removeDialog; onPrepareDialog fills them
	 * each time they are shown. The track-info view is kept in trackInfoView so onPrepareDialog
	 * and onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										// Clearing showingTrackInfo on OK or cancel keeps saved
										// state from reopening the dialog.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_LOADING_TRACK_INFO:
				ProgressDialog prog = new ProgressDialog(this);
				dialog = prog;
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				// Cancelling while a lookup runs aborts it and removes the dialog, so the next
				// showDialog builds a fresh one and starts a new lookup.
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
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

	/**
	 * For track info, each section is shown only when its text is non-empty, and the title falls
	 * back to track_has_no_title. For the loading dialog, preparing it is what starts the lookup
	 * for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View heading, line;
		TextView text;

		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								public void run() {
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			// Live streams get a status query unless their URL is the last one that failed; a
			// repeat of a failed URL shows the dialog at once with empty info.
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewErrorHtml(track.uri)) {
						pendingTrackItem = track;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
							public void onResolved(TrackInfo2 info) {
								showTrackInfoDialog(track, info);
							}

							public void onError(String url, int code) {
								// A stream that cannot be reached (-1) or answers no status page (-3)
								// is remembered and not queried again.
								if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
									lastBadHtml = url;
								}
								// The lookup ends with the error toast.
								infoTask = null;
								pendingTrackItem = null;
								// The error path ends with the station's toast task.
								new Radio97566ToastTask(Radio97566.this).run();
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[]{ track.uri });
						return;
					}
					showTrackInfoDialog(track, TrackInfo2.empty());
					return;
				}
				// Files and assets are read for tags; the callback built with the activity and
				// track receives the result.
				pendingTrackItem = track;
				// The tags are shown by the station's own tag callback.
				TrackInfoCallback listener = new Radio97566TrackInfoCallback(this, track);
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String source = track.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + source : source;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									showTrackInfoDialog(track, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileTask = new FileInfoTask(listener);
				infoTask = fileTask;
				fileTask.execute(new String[]{ track.uri });
				return;
			}
			// With no pending track there is nothing to look up, so the loading dialog is removed
			// on the next main-thread turn.
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_LOADING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * A background other than COLOR_UNSET recolours the control bar. The text value is always
	 * passed on, where COLOR_UNSET means theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		LinearLayout layout;

		if (background != COLOR_UNSET) {
			toolbarColor = background;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(text);
	}

	/**
	 * Codes 1 to 3 repeat the stored ringtone request when the first result is a grant. The
	 * pending pair is cleared after every result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The write-settings screen is checked again through canWriteSettings, and resultCode is not
	 * used. On a grant with a pending request, the ringtone flow restarts at the
	 * storage-permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the controls and list, restores saved state, reads auto-play extras, and then loads,
	 * expands or builds the playlist depending on what the manager is doing and whether the arrays
	 * are expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97566_activity_title);
		// Inflate the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout with the id from its own root instead of the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		// Create the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}
		boolean orientationChanged = false;
		if (savedInstanceState != null) {
			// The key names read here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				orientationChanged = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean notifyOrWidget = false;
		if (intent != null) {
			// The auto-play track is read only on a fresh start, so recreation does not replay it;
			// a launch flagged fromNotification also skips auto-play.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			notifyOrWidget = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && (!notifyOrWidget));

		{
			// A load already running, for example from the previous instance, is not started
			// again. Its answer still arrives through PlaylistManagerReceiver once onStart
			// registers it, and the expand spinner is mirrored.
			if (Radio97566_PlaylistManager.isLoading(this)) {
				if (savedInstanceState == null) {
					playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio97566_track_types, R.array.Radio97566_track_files);
					needRefreshAction = playlistExpandable;
				}
				if (Radio97566_PlaylistManager.isExpanding(this)) {
					startRefreshAnimation();
				}
			} else {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97566_track_types, R.array.Radio97566_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
					long maxAge;
					// After a restore with an open dialog or a pending lookup the max age is 0,
					// otherwise one day.
					if ((showingTrackInfo) || (orientationChanged)) {
						maxAge = 0;
					} else {
						maxAge = ONE_DAY_MILLIS;
					}
					loadPlaylistFromCache(maxAge);
				} else {
					// Non-expandable playlists are built synchronously from the resource arrays
					// and shown at once, with no manager round trip.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.path = "Radio97566/radio_playlist_468639_504518_97566";
					expander = expander.addTracks(
						this,
						R.array.Radio97566_track_files, R.array.Radio97566_track_titles,
						R.array.Radio97566_track_descriptions, R.array.Radio97566_track_types
					);
					expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
					expander.shuffleMode = getPlaylistMode();
					expander.repeatMode = Playlist.RepeatMode.OFF;
					expander.ownerClassName = getClass().getName();
					playlist = expander.build();
					refreshPlaylistAdapter();
				}
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(COLOR_UNSET);
	}

	/**
	 * The share item is pinned to the action bar when shareInMenu is set. The refresh item is kept
	 * only when needRefreshAction is set, and a remembered animation request starts now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			item = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * handled decides whether the base class also sees the item. The shuffle items change the mode
	 * but leave handled false, so they reach the base class too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id;
		boolean handled;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent intent;

		id = item.getItemId();
		handled = false;
		switch (id) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				if (true) {
					handled = true;
					// The scroll position is saved before expansion replaces the list, so
					// restoreListScroll can bring it back.
					saveListState();
					expandPlaylist();
					String eventPrefix = getEventPrefix();
					String title = getActivityTitleForAnalytics();
				}
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			// Message precedence: the service's now-playing title plus a shareable URL, then the
			// local current track through buildListeningText, then the station name. Example:
			// title "Song" with no shareable URL gives listening_to("Song").
			case R.id.share:
				handled = true;
				String message = "";
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && (currentTrack.hasShareableUri())) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentTrack.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem track = playlist.getCurrentItem();
					message = buildListeningText(track);
				}
				if (message.length() == 0) {
					String app = StationNames.getName(this, stationId);
					message = getString(R.string.listening_to, app);
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Returns the formatted listening_to string, or "" for a null track or one with neither title
	 * nor URL. Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)". A
	 * shareable URL is appended after a space.
	 */
	private String buildListeningText(AudioItem track) {
		String title, subtitle, artist, album, year;
		boolean hasAlbum, hasArtist, hasYear, hasDetail;
		String text;

		text = "";
		if (track != null) {
			title = track.title;
			if ((title != null) && (title.length() > 0)) {
				album = track.album;
				artist = track.artist;
				year = track.year;
				hasAlbum = ((album != null) && (album.length() > 0));
				hasArtist = ((artist != null) && (artist.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));
				hasDetail = hasAlbum || hasArtist || hasYear;
				// Further cases: artist "Band" and year "1999" with no album give "Song (Band,
				// 1999)"; year alone gives "Song (1999)".
				if (hasDetail) {
					subtitle = title + " (";
					if (hasAlbum) {
						subtitle = subtitle + album;
						if (hasArtist) {
							subtitle = subtitle + ", " + artist;
						}
						if (hasYear) {
							subtitle = subtitle + ", " + year;
						}
					} else if (hasArtist) {
						subtitle = subtitle + artist;
						if (hasYear) {
							subtitle = subtitle + ", " + year;
						}
					} else if (hasYear) {
						subtitle = subtitle + year;
					}
					title = subtitle + ")";
				}
				if (track.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				text = title;
			} else if ((track.uri != null) && (track.uri.length() > 0)) {
				text = track.uri;
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(View view) {
		int id, position;

		if (view == null) {
			return;
		}
		id = view.getId();
		// Play hands the local playlist to the service on every press and asks it to play the
		// playlist's current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				position = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
				intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				String eventPrefix = getEventPrefix();
				String title = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist it moves the track; otherwise only the local
			// cursor moves and the list redraws.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;

			// The toggle reads the saved mode, so it flips relative to the stored preference
			// rather than to a playlist field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode;

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		String eventPrefix, title;

		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		eventPrefix = getEventPrefix();
		title = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index;
	 * onContextItemSelected dispatches on the group. Track info is added only for a non-null
	 * track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem track;

		if ((playlist == null) || (!playlist.isValidIndex(index))) {
			return;
		}
		track = playlist.getItem(index);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index, groupId;
		AudioItem selectedItem;
		boolean handled;
		boolean changed;
		AudioItem track;
		String text, eventPrefix, title;
		Intent intent;

		index = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		groupId = item.getGroupId();
		// Storing the track and showing the loading dialog is enough, because onPrepareDialog
		// starts the lookup.
		if (groupId == 6) {
			if (playlist != null) {
				selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_LOADING_TRACK_INFO);
				}
			}
			return true;
		}
		handled = true;
		switch (groupId) {
			// Groups 1 to 3 check write-settings access first. Granted, they go to the
			// storage-permission step; not granted, the user is sent to the settings screen, and
			// onActivityResult resumes with the same code and index.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsThenSet(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsThenSet(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsThenSet(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					intent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						selectedItem = playlist.getItem(index);
						if (selectedItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							text = buildListeningText(selectedItem);
							if (text.length() == 0) {
								String app = StationNames.getName(this, stationId);
								text = getString(R.string.listening_to, app);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);
				eventPrefix = getEventPrefix();
				title = getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when this playlist is in the service and the index is its
			// current track; any other row does nothing.
			case 16:
				intent = null;
				if (audioService != null) {
					if (playlist != null) {
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			case 17:
				intent = null;
				if (audioService != null) {
					if (playlist != null) {
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			// On the current track the service resets playback and the cached progress goes to 0.
			// For another track only the cached progress is cleared, which needs the cache
			// service.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						changed = false;
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Downloads a track and plays it when done. The play request travels as an immutable
			// PendingIntent with a fresh IdGenerator request code, so it does not replace another
			// pending request, and it includes a load intent for rebuilding the playlist from
			// PLAYLIST_FILENAME.
			case 11:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						if (track.isDownloadable()) {
							if (!track.type.isLiveStream()) {
								int requestCode = IdGenerator.next();
								Playlist tPlaylist = playlist;
								String trackTitle = track.title;
								Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
								if (tPlaylist != null) {
									playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", tPlaylist.id);
								}
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97566_PlaylistManager.getActionPrefix());
								if ((trackTitle != null) && (!trackTitle.isEmpty())) {
									playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackTitle);
								}
								Intent loadIntent = Radio97566_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
								PendingIntent broadcastIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
								if (broadcastIntent == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								} else {
									// A bound cache service takes the request directly; otherwise
									// a DOWNLOAD intent carries the same URI and auto-play
									// PendingIntent to AudioCacheService.
									if (audioCacheService != null) {
										audioCacheService.downloadItem(track.uri, false, true, broadcastIntent);
									} else {
										intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", track.uri);
										intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
										intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", broadcastIntent);
										startService(intent);
									}
									eventPrefix = getEventPrefix();
									title = getActivityTitleForAnalytics();
								}
							}
						}
					}
				}
				break;
			// Download without auto-play, limited to downloadable tracks that are not live
			// streams.
			case 12:
				intent = null;
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						if (track.isDownloadable()) {
							if (!track.type.isLiveStream()) {
								if (audioCacheService == null) {
									intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", track.uri);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
								} else {
									audioCacheService.requestDownload(track.uri);
								}
							}
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			// Cancelling needs the bound cache service; without it this entry does nothing.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
				}
				break;
			// Deletion goes to the bound cache service, or else as a DELETE intent.
			case 19:
				intent = null;
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", track.uri);
						} else {
							audioCacheService.deleteItem(track.uri);
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}
		// Returns false only when neither this switch nor the base class handled the item.
		if ((!handled) && (!super.onContextItemSelected(item))) {
			return false;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so restoreListScroll finds it after
		// recreation.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Back on an expandable playlist, an EXPANDED manager status triggers a fresh expansion and a
	 * SAVED status reloads the file with the one-day limit. Other statuses leave the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97566_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(ONE_DAY_MILLIS);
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

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels the
	 * cache task, unbinds even a bind still in flight, unregisters the receivers, drops cached
	 * views so they are looked up again, and stops the progress ticks.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if ((playlistExpandable) &&
				(!Radio97566_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindingStarted) {
			unbindService(playServiceConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		stopRefreshAnimation();
	}

	/**
	 * Binds with the START action and player type 3 unless a bind is already bound or pending. It
	 * registers the three receivers it needs, then refreshes the bar with whatever service
	 * reference is still held.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!bindingStarted)) {
			bindingStarted = true;
			Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97566.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateNowPlayingUi();
	}

	/**
	 * Keys must match those read in onCreate. The dialog's scroll offset is captured only while
	 * the track-info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97566_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	/**
	 * Any running info lookup is cancelled and the service reference and blinker are dropped
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again into the same container as in onCreate.
		AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
