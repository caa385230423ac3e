/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through AudioService, which it binds in onStart and unbinds in onStop. The
 * playlist is either built directly from resource arrays or requested from
 * Radio97596_PlaylistManager, whose load, expand and save results come back as local broadcasts
 * handled by PlaylistManagerReceiver. Where the service already holds the same playlist, the
 * activity and the adapter adopt that same object, so index and state changes made on one side
 * show on the others. AudioServiceReceiver keeps the control bar in step with playback. The row
 * context menu adds track info lookups, sharing, cache downloads and setting a track as a system
 * sound after the needed permissions.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row click and row context-menu listener, so the adapter built in
 * setupRecycler receives this activity for all three roles.
 */
public class Radio97596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Station id used for the share fallback text; -1 until onCreate replaces it with
	 * StationNames.getDefaultId.
	 */
	int activityId = -1;

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Hold the request code (one of the PERMISSIONS_REQUEST_ values, not a TYPE_ value) and the
	 * playlist index of a sound-setting action while permission screens or dialogs are pending. A
	 * value of -1 in both means nothing is pending, and each way out of the permission flow resets
	 * them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * These three codes serve both as the runtime-permission request code and as the pending type,
	 * and are mapped to the TYPE_ constants in requestStorageAndSetSound and
	 * onRequestPermissionsResult. The alarm request is 3 while TYPE_ALARM is 4, so the two sets
	 * are not interchangeable.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 0x01;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 0x02;
	private static final int PERMISSIONS_REQUEST_ALARM = 0x03;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

	/**
	 * View of the track-info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog. They are set by showTrackInfo or by the asset-failure
	 * path, copied into trackInfoView by onPrepareDialog, and saved and restored across recreation
	 * under matching bundle keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up while the progress dialog is shown; null when no lookup
	 * is running. It is saved in the bundle so a lookup can resume after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so cancelling the progress dialog and onDestroy can cancel it.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * Last stream URL whose status-page lookup failed; a later request for the same URL skips the
	 * network and shows the item's own info. Volatile so a write made from a task callback is seen
	 * by later reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog should be on screen; cleared by its OK button or by
	 * cancelling it.
	 */
	boolean trackInfoShowing;
	/**
	 * Whether the track arrays describe a playlist that the playlist manager must expand; it also
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch not started from a notification; the first place able to play (service
	 * connection or setupRecycler) starts track 0 and clears it.
	 */
	private boolean autoPlayPending;
	private int lastRotation = -1;
	private boolean retainingConfig;
	
	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk,
	 * the network policy and the current playback state. It returns TRUE when any record changed,
	 * so onPostExecute can refresh the rows. The activity field must be assigned before execute,
	 * since doInBackground dereferences it at once, and it reads activity fields from a worker
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio97596 activity;

		protected final Object doInBackground(Object[] params) {
			boolean isCurrentPlaylist;
			boolean updateUIForThisItem;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			Object isChanged = Boolean.FALSE;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Caching and download permissions are read once per pass, so a change during the
				// pass takes effect on the next run.
				boolean preserveLocalFiles = NetworkState.isCachingAllowed();
				boolean cacheOnPlay = NetworkState.isDownloadAllowed();

				AudioItem currentItem;
				AudioItem audioItem;
				String assetName;
				boolean audioServiceOnCacheItem = false;

				// With a bound player the pass also mirrors playback state into the records;
				// without one (else branch) only file consistency is checked.
				if (activity.audioService != null) {
					isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// no row of this list counts as the current track.
					currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked per item so cancel(true) from onStop ends the pass between
						// items.
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							assetName = audioItem.uri;
							updateUIForThisItem = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.isItemAvailable(assetName)) {
								cacheItem = activity.audioCacheService.getItem(assetName);
								// A completed record stays completed only when local files are
								// kept and its file still exists. Example: completed, caching
								// allowed, file removed from storage: setItemCompleted(false) runs
								// and the list is marked changed.
								if (cacheItem.completed) {
									if (preserveLocalFiles) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
											activity.audioCacheService.setItemCompleted(assetName, false);
											isChanged = Boolean.TRUE;
										}
									} else {
										activity.audioCacheService.setItemCompleted(assetName, false);
										isChanged = Boolean.TRUE;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (preserveLocalFiles) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
											activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemCompleted(assetName, true);
										}
									} else {
										activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.NONE);
									}
									isChanged = Boolean.TRUE;
								}

								// cacheState comes from the record fetched before the updates
								// above, so it reflects this item's state at the start of the
								// step.
								cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (cacheOnPlay && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.audioCacheService.requestDownload(audioItem.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !updateUIForThisItem) {
										activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.STOPPED);
										isChanged = Boolean.TRUE;
									}
								}
							}

							// The current track's record is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. This runs even when the
							// record was not available above.
							if (updateUIForThisItem && isCurrentPlaylist) {
								if (activity.audioService.isPlaying()) {
									audioServiceOnCacheItem = activity.audioService.isStreaming();
									if (audioServiceOnCacheItem) {
										activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.STREAMING);
										isChanged = Boolean.TRUE;
									} else {
										activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.PLAYING);
										isChanged = Boolean.TRUE;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.PAUSED);
									isChanged = Boolean.TRUE;
								}
							}
						}
					}
				} else {
					// Same disk checks as above, without any playback-state updates.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							assetName = audioItem.uri;
							if (activity.audioCacheService.isItemAvailable(assetName)) {
								cacheItem = activity.audioCacheService.getItem(assetName);
								if (cacheItem.completed) {
									if (preserveLocalFiles) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
											activity.audioCacheService.setItemCompleted(assetName, false);
											isChanged = Boolean.TRUE;
										}
									} else {
										activity.audioCacheService.setItemCompleted(assetName, false);
										isChanged = Boolean.TRUE;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (preserveLocalFiles) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
											activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemCompleted(assetName, true);
										}
									} else {
										activity.audioCacheService.setItemState(assetName, CacheItem.CacheState.NONE);
									}
									isChanged = Boolean.TRUE;
								}
							}
						}
					}
				}
			}

			return isChanged;
		}

		protected final void onCancelled() {
		}

		/**
		 * A cancelled task or a pass that changed nothing leaves the list alone.
		 */
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			if (isCancelled() || !changed) {
				return;
			}

			if (activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Before Android M system settings can be written without a grant; from M on the user must
	 * allow it per app.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Context-menu features: ringtone, notification and alarm entries start off and share starts
	 * on; both onCreateItemContextMenu and onContextItemSelected check these flags.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;


	/**
	 * Sound types passed to setAsSound, SetRingtoneService and getSoundTypeName.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu and only when refreshEnabled.
	 * refreshSpinning records a spinner requested before the menu existed, so onCreateOptionsMenu
	 * can show it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshEnabled;
	/**
	 * The list shown by the adapter; it may be replaced by the service's instance or by one from
	 * the playlist manager, so code reads the field each time instead of keeping a copy.
	 */
	private Playlist playlist;
	private CacheHandle pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default text and icon colour until applyToolbarColors derives one from the theme or a
	 * swatch.
	 */
	private int normalColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until unbinding; serviceBindPending marks a
	 * bindService call not yet undone, so onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * A missing TelephonyManager counts as capable; otherwise any phone type other than 0
	 * (PHONE_TYPE_NONE) counts as a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE));
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Setting a sound needs mounted external storage; setAsSound refuses otherwise.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Records the pending action, then asks the user to open the system write-settings screen for
	 * this package. On return, onActivityResult continues with the storage step if the grant was
	 * given; declining or cancelling the dialog clears the pending action.
	 */
	private void requestWriteSettingsAndSetSound(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package name is a literal, so it must match the installed
						// application id for the settings screen to target this app.
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, PERMISSIONS_REQUEST_MODIFY_SYSTEM_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(message, dialogClickListener, cancelListener);
	}

	/**
	 * Second step of setting a sound. With storage permission already granted it calls setAsSound
	 * at once; otherwise it requests WRITE_EXTERNAL_STORAGE, first showing an explanation dialog
	 * when Android says a rationale is due. The request code is the pending type, which
	 * onRequestPermissionsResult maps back to a sound type.
	 */
	private void requestStorageAndSetSound(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio97596.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(message, dialogClickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Example: pending type PERMISSIONS_REQUEST_ALARM (3) with track 5 calls setAsSound(5,
			// TYPE_ALARM), that is type 4.
			switch (pendingPermissionType) {
				case PERMISSIONS_REQUEST_RINGTONE:
					setAsSound(pendingPermissionTrack, TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_NOTIFICATION:
					setAsSound(pendingPermissionTrack, TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_ALARM:
					setAsSound(pendingPermissionTrack, TYPE_ALARM);
					break;
			}
			// Cleared here for the immediate path; the asynchronous paths clear them in
			// onRequestPermissionsResult or in the dialog listeners.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private static final int PLAY_TIME_UPDATE_INTERVAL = 1000;
	/**
	 * Created during field initialisation on the main thread, so runnables posted to it run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the elapsed-time view, flashing it while playback is paused. It is started
	 * on Paused and stopped, with the view forced visible, on other states and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}

		}
	});
	private boolean blinkVisible = false;
	/**
	 * Position loop: shows the service's position and reposts itself every
	 * PLAY_TIME_UPDATE_INTERVAL ms only while the service is playing, so it ends on its own after
	 * a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, PLAY_TIME_UPDATE_INTERVAL);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, PLAY_TIME_UPDATE_INTERVAL);
					}
				}
			}

		}
	};

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by whichever runs first with a bound service, onServiceConnected or setupRecycler.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, this activity and the service are brought into line: if the service already
	 * holds the same playlist its instance is adopted, and if it holds none this activity's list
	 * is installed. Any pending autoplay then runs. Example: launched with AutoPlayTrack 2 while
	 * the service is stopped: playTrackAt(2) runs and the request is cleared.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					// A paused service on reconnect restarts the blinking that onStop stopped.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist loaded = audioService.getPlaylist();
				if (loaded != null && loaded.size() != 0) {
					if (playlist.isSamePlaylist(loaded)) {
						// Adopting the service's instance lets the adapter see index and state
						// changes the service makes.
						playlist = loaded;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loaded);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					// Autoplay only takes over when nothing of this list is playing: the service
					// is stopped, or paused on another playlist. A playing service keeps its
					// track.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is switched to the shared audio_cache.dat and this activity's
	 * own cache file is passed to mergeAndDeleteCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97596_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * True only when this activity's playlist is the one loaded in the service; most UI updates
	 * from the service are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the controls, restores saved state, then obtains a playlist in one of three ways: ask
	 * the playlist manager to load it, build it directly from resource arrays, or wait while the
	 * manager is already busy. Binding to the audio service happens later, in onStart.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97596_activity_title);
		ViewStub containerStub = (ViewStub) findViewById(R.id.music_controls);
		if (containerStub != null) {
			containerStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			containerStub.setInflatedId(View.NO_ID);
			// A null result hides the stub so no empty bar remains.
			View container = containerStub.inflate();
			if (container == null) {
				containerStub.setVisibility(View.GONE);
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Keeps a preset id; only -1 falls back to the default station.
		if (activityId == -1) {
			activityId = StationNames.getDefaultId(this);
		}
		int i = 0;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// i becomes 1 when a track-info lookup was in progress and feeds the max-age choice
			// below.
			if (pendingItem != null) {
				i = 1;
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
				setTrackTitleText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean isFromNotification = false;
		intent = getIntent();
		if (intent != null) {
			// Autoplay extras count only on a fresh start; after recreation they are ignored.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// No automatic start when opened from the notification or when restored from saved state.
		autoPlayPending = savedInstanceState == null && !isFromNotification;

		if (!Radio97596_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist not being loaded/expanded by service

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97596_track_types, R.array.Radio97596_track_files);
			if (playlistExpandable) {
				// Reference playlist: Load playlist from file but expand it as necessary.
				refreshEnabled = true;
				// Example: fresh start with no dialog and no pending lookup gives i = 1, so a
				// saved playlist up to 86400000 ms old is accepted; when a dialog or lookup is
				// being restored, 0 is passed as the maximum age.
				i = (trackInfoShowing || i != 0) ? 0 : 1;
				loadPlaylist(i != 0 ? 86400000L : 0L);
			} else {
				// Finished playlist: Create playlist directly.

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio97596/radio_playlist_468639_504518_97596";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio97596_track_files, R.array.Radio97596_track_titles, R.array.Radio97596_track_descriptions, R.array.Radio97596_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				this.playlist = playlistExpander.build();
				setupRecycler();
			}
		} else {
			// Service is creating the playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97596_track_types, R.array.Radio97596_track_files);
				refreshEnabled = playlistExpandable;
			}
			// While an expansion is running the spinner is requested so it shows once the menu
			// exists.
			if (Radio97596_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch yet, so theme colours are used.
		applyToolbarColors(-1);

	}

	/**
	 * Share is pinned to the toolbar when allowed. Refresh appears only when refreshEnabled, and a
	 * spinner requested earlier is applied now that the menu item exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle choices leave handled false, so the item also reaches the superclass; repeat choices
	 * count as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can return to it, then an
				// expansion starts and shows the spinner.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				handled = true;
				String shareText = "";
				String title;
				AudioItem item;
				// Share text comes from the service's now-playing text plus the current item's
				// shareable URI; without a current track it falls back to the playlist's current
				// item, and finally to the station name. Example: now playing "Track" with no
				// shareable URI gives listening_to("Track").
				if (audioService != null && audioService.hasCurrentTrack()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						// The no_track placeholder is never shared as a title.
						if (!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					item = audioService.getCurrentItem();
					if (item != null) {
						if (item.hasShareableUri()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + item.uri;
						}
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					item = playlist.getCurrentItem();
					shareText = buildNowPlayingText(item);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, activityId));
				}

				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(sendIntent);

				break;

			// Stopping goes through the service's own stop action by starting it with an intent.
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", then a space and the
	 * URI if it is public. With no title the URI alone is used. A non-empty result is wrapped in
	 * the listening_to string; otherwise it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String name = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			name = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (!(!hasArtist && !hasAlbum && !hasYear)) {
				name = name + " (";
				if (hasArtist) {
					name = name + artist;
					if (hasAlbum) {
						name = name + ", " + album;
					}
					if (hasYear) {
						name = name + ", " + year;
					}
				} else if (hasAlbum) {
					name = name + album;
					if (hasYear) {
						name = name + ", " + year;
					}
				} else if (hasYear) {
					name = name + year;
				}
				name = name + ")";
			}
			if (item.hasShareableUri()) {
				String url = item.uri;
				if (name.length() > 0) {
					name = name + " ";
				}
				name = name + url;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			name = item.uri;
		}
		return name.length() > 0 ? getString(R.string.listening_to, name) : "";
	}

	/**
	 * A primary colour of -1 means the swatch has none, so the controls keep their background.
	 */
	protected void onToolbarSwatchReady(int primaryColorValue, int secondaryColorValue) {
		if (primaryColorValue != -1) {
			toolbarColor = primaryColorValue;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(secondaryColorValue);
	}

	/**
	 * Picks the controls' foreground colour: the toolbar theme's text colour when no swatch colour
	 * is given (-1), else the swatch's secondary colour, and applies it to play, pause, stop and
	 * both text views. tintColor is taken from the theme's accent with normalColor as fallback.
	 */
	private void applyToolbarColors(int secondaryColorValue) {
		ImageView imageView;
		TextView textView;

		if (secondaryColorValue == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			normalColor = secondaryColorValue;
		}
		tintColor = normalColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), normalColor);
		}
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Return from the write-settings screen: with the grant, continue to the storage permission
	 * step for the pending action; without it, drop the action.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_MODIFY_SYSTEM_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestStorageAndSetSound(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Deprecated
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dlg;
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			}
			case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
				dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlgInterface) {
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Cancels any running lookup and drops the service reference before the activity goes away.
	 */
	public void onDestroy() {
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called after the storage permission prompt. The request code is the pending type, so each of
	 * the three codes maps to one sound type, and the sound is set only when the first result is a
	 * grant. The pending action is cleared afterwards whatever the outcome.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Runs before each display of a managed dialog. For track info it copies the stored fields
	 * into the view; for the progress dialog it starts the lookup for pendingItem, so showing that
	 * dialog is what starts a lookup, including when it is shown again after recreation.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		View heading;
		View line;
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (trackInfoShowing && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A missing title falls back to track_has_no_title; every other section
						// with an empty value is hidden together with its heading and divider.
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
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
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							// Scrolling is posted so it runs after the dialog has laid out the
							// text; trackInfoScrollY restores the offset saved in
							// onSaveInstanceState.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
				if (pendingItem != null) {
					// Live streams query the stream's status page, unless this URL failed last
					// time, in which case the item's own info is shown without a request.
					if (pendingItem.type.isLiveStream()) {
						if (differsFromLastBadHtml(pendingItem.uri)) {

							final AudioItem item = pendingItem;
							pendingItem = item;

							final StreamInfoTask.ResolveListener streamInfoListener = new StreamInfoTask.ResolveListener() {
								public void onResolved(TrackInfo2 trackResult) {
									showTrackInfo(item, trackResult);
								}

								public void onError(String url, int code) {
									// Only these two error codes mark the URL as bad; other errors
									// allow another try next time.
									if ((code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (code == StreamInfoTask.ERROR_REQUEST)) {
										lastBadHtml = url;
									}
									// The lookup ends here: the progress dialog gives way to the
									// error toast.
									currentInfoTask = null;
									pendingItem = null;
									new Radio97596ToastTask(Radio97596.this).run();
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
							currentInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(pendingItem, TrackInfo2.empty());
						}
					} else {

						final AudioItem item = pendingItem;
						pendingItem = item;

						// Local tracks read their tags: assets through a file descriptor, others
						// by URI, both reporting back through the same callback.
						final TrackInfoCallback metadataFetchListener = new Radio97596TrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(metadataFetchListener);
							currentInfoTask = assetInfoTask;

							try {
								String uri = item.uri;

								// Asset paths are relative to the playlist folder when one is set.
								// Example: folder "audio" and uri "a.mp3" opens "audio/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									uri = audioFolder + "/" + uri;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								e.printStackTrace();

								currentInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											trackInfoShowing = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							FileInfoTask metadataFetchTask = new FileInfoTask(metadataFetchListener);
							currentInfoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// With no pendingItem, as after a cancelled lookup, the progress dialog is
					// removed again; the removal is posted so it does not happen while the dialog
					// is being prepared.
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * True for a non-null URL other than the last failed one; a null URL counts as not different.
	 */
	private boolean differsFromLastBadHtml(String htmlUri) {
		return (htmlUri != null && !htmlUri.equals(lastBadHtml));
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override 
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97596_activity_title);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected void onUserLeaveHint() {
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this activity's playlist to the service and starts it at the playlist's current
	 * index, or 0 without a playlist. Prev and next drive the service when it plays this list;
	 * otherwise they only move the playlist's own index and refresh the rows.
	 */
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between sequential and shuffle.
				Playlist.ShuffleMode currentMode = getPlaylistMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (currentMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, which may be different
	 * objects, then stores its name under PLAYLIST_MODE for getPlaylistMode. commit writes
	 * synchronously. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern for repeat: stored under REPEAT_MODE and read back by getRepeatMode when a
	 * loaded list arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of
	 * queueing another.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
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
	 * Refreshes the control bar from the service, and does nothing unless the service plays this
	 * playlist. The title is written only when trackTitleView is null, which playTrackAt and
	 * onStop arrange, so repeated calls do not overwrite it.
	 */
	void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					int position; String timeText;
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();
					timeText = "0:00";
					if (position != -1) {
						timeText = TimeFormatter.format(position);
					}
					setCurrentTimeText(timeText);

					if (audioService.isPlaying()) {
						// Service is playing
						if (currentTimeView != null) {
							// This starts the once-per-second position loop in progressRunnable,
							// which keeps rescheduling itself only while the service reports
							// playing. A loop already running is removed first.
							currentTimeView.removeCallbacks(progressRunnable);
							currentTimeView.postDelayed(progressRunnable, PLAY_TIME_UPDATE_INTERVAL);
						}
					}

				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * A playing flag from a service on another playlist is treated as not playing, so play stays
	 * visible; exactly one of play and pause is shown.
	 */
	private void updatePlayButtons(boolean playing) {
		if (playing) {
			playing = isPlayingPlaylist();
		}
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
	 * statusText mirrors the shown title so it survives recreation and lets the Stopped handler
	 * tell whether the placeholder is showing.
	 */
	private void setTrackTitleText(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Called from lookup callbacks, so its work is posted to the main-thread handler. A null
	 * result, or the same object as TrackInfo2.empty(), shows only the item's title; otherwise the
	 * stream's song title is appended after a blank line and the status, listeners, peak, maximum
	 * and bitrate lines fill the stream section.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		currentInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String shoutcastInfo;
					removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

					String title; String lineSep;
					if (result == null || result == TrackInfo2.empty()) {
						title = item.title;
						shoutcastInfo = "";

					} else {
						lineSep = System.getProperty("line.separator");
						String shoutcastTitle = result.getSongTitle();
						if (shoutcastTitle.length() > 0) {
							title = item.title + lineSep + lineSep + shoutcastTitle;
						} else {
							title = item.title;
						}
						// A status of 0 reads as offline, any other value as online.
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
						shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Moves the playlist to index, then, if the adapter has an item there and the service is
	 * known, hands over the playlist and starts playback with the play action and the index. When
	 * not yet bound it also binds with the same intent, and the UI updates on connect.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem clickedItem = adapter != null ? adapter.getItem(index) : null;
		if (clickedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next updatePlaybackUi to write the new title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
			return;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index with an item, not a live
	 * stream, and telephony for ringtones only; each failure shows its own toast. The work itself
	 * is done by SetRingtoneService, given the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {

		if (isStorageMounted()) {

			AudioItem item = null;
			if (playlist != null) {

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (hasTelephony() || type != TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);


						return;
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Named preferences holding the playback modes; list position uses getPreferences instead,
	 * which is private to this activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode wins; without one it falls back to the playlist's, then the service's, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String stored = prefs.getString("PLAYLIST_MODE", null);
			if (stored != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(stored);
			}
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
	 * Stored repeat mode, or OFF when none is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_" + "event";
	}

	/**
	 * Reacts to the audio service's local broadcasts, ignoring all of them unless the service
	 * plays this playlist. State changes update buttons, time text and blinking, then refresh the
	 * rows so their marks follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
					intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Preparing resets the seek bar and time to zero for the new track.
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							// Playing restarts the position loop through updatePlaybackUi.
							updatePlaybackUi();
							updatePlayButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Stopped clears the title unless it already shows the no_track
							// placeholder.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitleText("");
								}
							}
							break;

						default:
							break;
					}
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the seek bar when present and always update the
					// time text.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					} else {
						int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
				} else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String description = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; while stopped, a non-empty text becomes an
					// empty title unless no_track is already showing.
					if (description == null || description.length() == 0) {
						description = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								description = "";
							}
						}
					}
					setTrackTitleText(description);
				} else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the title.
					String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED adopt the manager's current
	 * playlist, apply the stored repeat and shuffle modes, sync it into the service and rebind the
	 * adapter; LOADED also saves it back to file. NOT_LOADED starts an expansion, SAVED is
	 * ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {


		public void onReceive(Context context, Intent intent) {
			Playlist newServicePlaylist;
			boolean playingFromPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode persistedShuffle;
			Playlist loadedList;
			boolean playingFromLoadedList;
			String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new list directly only when it holds none or the same
				// playlist; with no service or another playlist it is left alone.
				playingFromLoadedList = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio97596.this.playlist))) {
					playingFromLoadedList = false;
				}

				// A loaded or expanded list always starts with the stored repeat and shuffle
				// modes, whatever the file held.
				repeatMode = getRepeatMode();
				persistedShuffle = getPlaylistMode();

				loadedList = Radio97596_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = persistedShuffle;
					syncServicePlaylist(playlist);
					setupRecycler();
					savePlaylistFile();
					if (playingFromLoadedList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else {
				if ("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					playingFromPlaylist = true;
					if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio97596.this.playlist))) {
						playingFromPlaylist = false;
					}

					repeatMode = getRepeatMode();
					persistedShuffle = getPlaylistMode();

					newServicePlaylist = Radio97596_PlaylistManager.getCurrentPlaylist();
					if (newServicePlaylist != null) {
						playlist = newServicePlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = persistedShuffle;
						syncServicePlaylist(playlist);
						setupRecycler();
						if (playingFromPlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					hideRefreshAction();
				} else if (!"com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
					if ("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.ERROR".equals(action)) {
						String statusString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
						if (statusString != null) {
							// valueOf throws on an unrecognised status name.
							PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object for the same playlist, its current track is
		// located in the new list: by the service's index if that still names its current item,
		// else by item equality, else by URI. Example: service on index 3 playing X, with X now at
		// index 5: indexOf gives 5 and the new list is set to 5. A different playlist in the
		// service returns early, leaving the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem found = audioService.getCurrentItem();
						if (found != null) {
							serviceIndex = newPlaylist.indexOf(found);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(found.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list takes the service's playback state so the row marks match.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Keys mirror those read in onCreate; the scroll offset is saved only while the info dialog is
	 * showing.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only if no older than
	 * allowableAge ms; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long allowableAge) {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.action.LOAD", null, this, Radio97596_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97596_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", allowableAge);
		startService(intent);
	}

	/**
	 * The playlist is published through the manager's static holder before the save request, which
	 * carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.action.SAVE", null, this, Radio97596_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97596_playlist.json");
		Radio97596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist with the path and modes, publishes it through the manager, and asks the
	 * manager to fill it from the four track arrays and save it afterwards; the outcome comes back
	 * as PLAYLIST_EXPANDED or ERROR. The spinner starts at once.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97596_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio97596/radio_playlist_468639_504518_97596";
		boolean saveAfterExpanding = true;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = Radio97596.this.getClass().getName();
		Playlist expandedPlaylist = playlistExpander.build();
		Radio97596_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97596_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97596_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97596_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97596_track_types);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97596_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * With the menu item present the spinner shows now and no request is kept; otherwise
	 * refreshSpinning stays true so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		boolean refreshing = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshing = false;
		}
		refreshSpinning = refreshing;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshSpinning = false;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return to an expandable list, a stored EXPANDED status triggers a fresh expansion and
	 * SAVED a reload of a file up to 86400000 ms old; other statuses do nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus storedStatus = Radio97596_PlaylistManager.getStoredStatus(this);
			if (storedStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (storedStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
				return;
			}
		}
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
						   DialogInterface.OnClickListener listener,
						   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Binds to AudioService and registers the three local receivers. Each registration is skipped
	 * while its receiver field is non-null and onStop nulls them, so each start registers once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The two flags keep repeated onStart calls from binding twice while a connection is still
		// pending.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			// BIND_AUTO_CREATE creates the service if needed; the UI catches up in
			// onServiceConnected.
			Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes from a service still bound; on a fresh bind this does nothing until the
		// connection arrives.
		updatePlaybackUi();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
	 * position, and runs any pending autoplay once a service is known. Example: AutoPlayTrack 1
	 * with the service paused on another playlist starts track 1.
	 */
	private void setupRecycler() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97596);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (autoPlayPending) {
						boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
							playTrackAt(0);
						}
					} else {
						// With no autoplay requested nothing more happens.
						return;
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The saved index defaults to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 if none), plus the playlist's playback state and
	 * current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Maps TYPE_ constants to display names; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringResIndex;
		switch (type) {
			case TYPE_RINGTONE:
				stringResIndex = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION:
				stringResIndex = R.string.notification_sound;
				break;
			case TYPE_ALARM:
				stringResIndex = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResIndex);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds the player if bound or binding, unregisters the receivers and stops the
	 * UI timers.
	 */
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio97596_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// updatePlaybackUi in onStart posts the progress again while playing, and
		// onServiceConnected starts the blinking again for a paused service.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Nulling cached views makes the next start look them up again and rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The list position is saved on every pause so it survives leaving the screen.
	 */
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id carries the track index, as onCreateItemContextMenu adds entries with the row
	 * position as id, and the group id selects the action. An item id of -1 goes straight to the
	 * superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		boolean handled = true;
		if (trackIndex != -1) {
			handled = true;
			switch (item.getGroupId()) {
				// Share builds its text with buildNowPlayingText, falling back to the station
				// name.
				case 4:
					if (shareAllowed) {
						String shareText;
						Intent shareIntent = null;
						AudioItem audioItem = null;
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								shareText = buildNowPlayingText(audioItem);

								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, StationNames.getName(this, activityId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
				// Download with autoplay: a PendingIntent that plays the track afterwards is
				// handed to the cache service, directly when bound or through a DOWNLOAD intent
				// otherwise. Live streams and non-downloadable items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								if (!item1.type.isLiveStream()) {
									int requestId = IdGenerator.next();
									PendingIntent pendingAutoPlayIntent = getPendingIntent(item1, playlist, trackIndex, requestId);
									// A null PendingIntent shows the audio-service error toast
									// instead.
									if (pendingAutoPlayIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.downloadItem(item1.uri, false, true, pendingAutoPlayIntent);
										} else {
											Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item1.uri);
											intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
											intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
											startService(intent);
										}
										getAnalyticsEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				// Plain download request with the same routing, without autoplay.
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null && item1.isDownloadable()) {
							if (!item1.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.requestDownload(item1.uri);
								} else {
									Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item1.uri);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling a download needs a bound cache service.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null) {
								audioCacheService.cancelDownload(item1.uri);
							}
						}
					}
					break;
				// Sound actions: with write-settings already allowed go to the storage step,
				// otherwise ask for write-settings first.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsAndSetSound(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsAndSetSound(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(PERMISSIONS_REQUEST_ALARM, trackIndex);
						} else {
							requestWriteSettingsAndSetSound(PERMISSIONS_REQUEST_ALARM, trackIndex);
						}
					}
					break;
				// Storing pendingItem and showing the progress dialog starts the lookup in
				// onPrepareDialog.
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							pendingItem = item1;
							showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) act only on the row that is the current track of the
				// playlist the service plays.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
							if (playingThisList) {
								if (playlist.isCurrentIndex(trackIndex)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
							if (playingThisList) {
								if (playlist.isCurrentIndex(trackIndex)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;
				// Reset: for the current playing row the service restarts playback and the cached
				// progress is zeroed; for any other row only the cached progress is zeroed, which
				// needs a bound cache service.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean updatedUi = false;
							if (playingThisList && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPlayback();

								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								}
								updatedUi = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								updatedUi = true;
							}
							if (updatedUi) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached file for the row, through the bound service or a DELETE
				// intent.
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item1.uri);
							} else {
								Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
			return handled;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the PendingIntent that plays the track once downloaded: it carries the index,
	 * playlist id, the manager's action prefix, the title if any, and a nested PendingIntent for
	 * the manager's load request. Fresh request codes from IdGenerator keep these apart, since
	 * Android treats intents differing only in extras as the same PendingIntent. FLAG_IMMUTABLE
	 * stops receivers from altering them.
	 */
	private PendingIntent getPendingIntent(AudioItem audioItem, Playlist playlist, int position, int requestCode) {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
		intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
		if (playlist != null) {
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97596_PlaylistManager.getActionPrefix());
		String title = audioItem.title;
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
		}

		Intent loadIntent = Radio97596_PlaylistManager.createLoadIntent(this, "Radio97596_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Adds entries only for a valid index; each uses the row position as item id and a group id
	 * that onContextItemSelected dispatches on. Ringtone also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasTelephony()) {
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
	}

}
