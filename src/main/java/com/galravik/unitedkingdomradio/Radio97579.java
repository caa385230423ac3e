/*
 * Shows a list of radio stations with play, pause and stop controls, and leaves the audio itself
 * to a bound AudioService and the loading, expanding and saving of the playlist to
 * Radio97579_PlaylistManager, both reached through intents. onCreate either builds the playlist at
 * once from resource arrays or asks the manager to load it, and PlaylistManagerReceiver puts each
 * loaded or expanded playlist into the activity, the service and the list adapter. onStart binds
 * the service and registers three local broadcast receivers, and onStop undoes both, so the two
 * must stay paired. Broadcasts from the service drive the title, seek bar, time text and
 * play/pause buttons, helped by a self-rescheduling progress runnable while playing and a blink
 * timer while paused. Context menu choices are dispatched by group id to ringtone setting with its
 * permission round trips, sharing, downloads and a track info dialog filled by background tasks.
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
 * Radio station list with player controls. Playback runs in the background through AudioService.
 */
public class Radio97579 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// See if parent activity can be reached from this one
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Background color of the player controls
	private int commonControlsColor;

	/**
	 * Shows exactly one of the play and pause buttons. Pause is shown only when forcedState is
	 * true and the service is playing this activity's playlist; in every other case, including no
	 * bound service, play is shown. Each button is looked up on first use and cached, and a button
	 * missing from the layout is skipped.
	 */
	private void updatePlayPauseButtons(boolean forcedState) {
		// For example, forcedState true while the service plays another activity's playlist gives
		// false, so play stays visible.
		boolean isPlaying = forcedState && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
	 * showDialog is called.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	// Request codes
	private static final int REQUEST_READ_STORAGE_RINGTONE = 1;
	/**
	 * The three storage codes also name the kind of sound to set: setRingtoneWithPermission and
	 * onRequestPermissionsResult map them to RingtoneManager types. REQUEST_WRITE_SETTINGS is only
	 * used for the result of the system settings screen.
	 */
	private static final int REQUEST_READ_STORAGE_NOTIFICATIONS = 2;
	private static final int REQUEST_READ_STORAGE_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means not yet set; onCreate replaces it with StationNames.getDefaultId, and it is passed
	 * to StationNames.getName to build the default share text.
	 */
	int accentColor = -1;
	/**
	 * Both pending fields hold -1 when no request is in progress. They carry the request across
	 * the asynchronous permission dialog and the settings screen, and every path that ends or
	 * abandons the request resets both. pendingRingtoneType holds the playlist index of the chosen
	 * item, which setRingtone takes as its index.
	 */
	private int pendingPermissionRequest = -1;        // Remember file save permission request for Marshmallow+
	private int pendingRingtoneType = -1;            // Remember type for pending ringtone request
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Kept and reused by showToast, so quick repeated toggles replace the text of one toast
	 * instead of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to decide whether the title may be cleared.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistLoadTask metadataTask;
	// Toolbar colors
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	// Pointers to controls for live updating
	private TextView trackTitleView;
	// For showing track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description. onSaveInstanceState stores it while the dialog
	 * is open and onPrepareDialog reapplies it; it is reset to 0 each time a new track's info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, filled by fillTrackInfo and saved and restored with the
	 * instance so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	// For getting and showing track info dialog
	AudioItem pendingTrackItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose info query failed or came back empty. isNewBadHtml
	 * compares against it so the same stream is not queried twice in a row.
	 */
	volatile String lastBadHtml;
	// Track service state
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Preference flags
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	// Other flags
	private boolean autoPlayOnStart;
	/**
	 * Set while the instance is kept across a configuration change and cleared again in onPause.
	 */
	private boolean retainedForConfig;
	// UI controls
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Data set
	private Playlist playlist;
	// State of the blinking time view
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	// Screen rotation
	private int displayRotation = -1;
	// Player controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	// Track index to play once the service is bound
	private int autoPlayTrack = -1;
	// Service connection
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder baIBinder) {
			ServiceBinder binder = (ServiceBinder) baIBinder;

			// Connect to service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Called before the playlists are reconciled, so the controls reflect whatever the
			// service is already doing.
			syncPlayerUi();

			// Resume blinking if paused
			if (null != audioService && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Update playlist if this activity has newer copy to prevent service list from being overwritten
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds the same playlist, so the activity adopts the
				// service's instance and keeps its current index and state; the service holds
				// nothing or an empty list, so it is given this one; or it holds a different
				// non-empty playlist, which is left alone.
				if (null != servicePlaylist && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Add playlist to service in first run or after device restart
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Respond to request to load and play a track at specified index. As in
				// refreshPlaylistAdapter, autoplay only starts on a stopped service, or one paused
				// on a different playlist.
				boolean isNewService = !playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on another
				// playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && isNewService;
				// An explicit track index wins over autoPlayOnStart. Both flags are cleared even
				// when autoplay is not allowed, so a later reconnect does not start playback
				// unexpectedly.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					// Returning skips the autoPlayOnStart block below, which would otherwise start
					// track 0 as well.
					return;
				}
				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag changes; the audioService reference is kept.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	// Cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder baIBinder) {
			ServiceBinder binder = (ServiceBinder) baIBinder;

			// Connect to service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97579_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped because the cache it belonged to is no longer reachable.
			activeInfoTask = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheHandle activeInfoTask;
	/**
	 * Whether the playlist is produced by the manager from resources. Set in onCreate from
	 * Playlist.isExpandable and saved in instance state; it gates saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Toolbar refresh item, or null when the menu has not been created or does not contain it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner was requested before the menu existed; onCreateOptionsMenu then shows
	 * it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. Saved in instance state and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	// Timer task for blinking the time view while paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Updates seekbar progress and time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Restart
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}

					// Restart
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Makes a show title for use with sharing
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (series, author, episode)" using only the parts present. For example title
		// "Morning", series "News" and episode "12" give "Morning (News, 12)". Without a title the
		// URI is used, and a non-empty text is wrapped in the listening_to string.
		String nowPlayingText = "";
		if (null != item) {
			String showTitle = item.title;
			if (null != showTitle && showTitle.length() > 0) {
				String showSeries = item.album;
				String showCaster = item.artist;
				String showEpisode = item.year;
				boolean draftSeries = null != showSeries && showSeries.length() > 0;
				boolean draftCaster = null != showCaster && showCaster.length() > 0;
				boolean draftEpisode = null != showEpisode && showEpisode.length() > 0;
				// Parentheses are added only when at least one part is present, so a bare title
				// stays unchanged.
				if (draftSeries || draftCaster || draftEpisode) {
					showTitle += " (";

					// Any of the parts may be missing; separate the present ones with ", "
					if (draftSeries) {
						showTitle += showSeries;
						if (draftCaster) {
							showTitle += ", " + showCaster;
						}
						if (draftEpisode) {
							showTitle += ", " + showEpisode;
						}
					} else if (draftCaster) {
						showTitle += showCaster;
						if (draftEpisode) {
							showTitle += ", " + showEpisode;
						}
					} else if (draftEpisode) {
						showTitle += showEpisode;
					}

					showTitle += ")";
				}

				// The title is never empty in this branch, so a shareable URI is always appended
				// after one space, as in "Morning (News, 12) " followed by the URI.
				nowPlayingText = item.hasShareableUri() ? showTitle + (showTitle.length() > 0 ? " " : "") + item.uri : showTitle;
			} else {
				// With no title the URI alone is used, and it is not appended a second time.
				String trackUrl = item.uri;
				if (null != trackUrl && trackUrl.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// An empty result lets callers supply a default, such as the station name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Stores the request code and the item index first, because the rationale dialog and the
	 * permission result arrive later and read them from the fields. When storage permission is
	 * already granted, the sound is set at once; otherwise either a rationale dialog or a direct
	 * request follows, and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(int type, int ringtoneType) {
		pendingPermissionRequest = type;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The OK branch requests with pendingPermissionRequest as read at click time, so
				// the code given to onRequestPermissionsResult matches the one stored.
				DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case Dialog.BUTTON_POSITIVE:
								// Positive button clicked
								ActivityCompat.requestPermissions(Radio97579.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);

								break;

							case Dialog.BUTTON_NEGATIVE:
								// Negative button clicked
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;

								break;

							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;

								break;
						}
					}
				};

				// Back or a touch outside the dialog goes through this cancel listener rather than
				// the click listener, so both paths clear the pending request.
				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};

				// Display an explanation to the user *asynchronously*
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						dialogCallback, cancelCallback);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission already granted
			switch (type) {
				case REQUEST_READ_STORAGE_RINGTONE:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_READ_STORAGE_NOTIFICATIONS:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_READ_STORAGE_ALARM:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	// Asks the user to allow changing system settings, needed to set sounds on Marshmallow+
	private void requestWriteSettingsPermission(int type, int ringtoneType) {
		pendingPermissionRequest = type;
		pendingRingtoneType = ringtoneType;

		DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI selects this app on the settings screen.
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case Dialog.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;

					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogCallback, cancelCallback);
	}

	/**
	 * Asks the manager service to load "Radio97579_playlist.json", passing the maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.action.LOAD",
				null, this, Radio97579_PlaylistManager.class);
		loadIntent.putExtra(
				"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97579_playlist.json");
		loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * May be called from task callbacks. The pending fields are cleared first, so a recreated
	 * activity does not fetch the info again, and the dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item,
							   final TrackInfo2 info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog rather than dismiss, so the progress dialog is built fresh the
					// next time it is shown.
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * No info, or the shared empty instance (compared by identity), means no stream metadata: the
	 * title alone is shown and the Shoutcast section stays empty, which hides it. Otherwise the
	 * song title goes under the item title after a blank line, e.g. "Radio One", blank line, "Song
	 * A", and five lines of status, listeners, peak, maximum and bitrate follow.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		if (null == info || info == TrackInfo2.empty()) {
			// No stream metadata
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// Any non-zero status counts as online.
			String executorStatus = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			String listenerCount = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakListenerCount = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxListenerCount = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = executorStatus + separator
					+ listenerCount + separator
					+ peakListenerCount + separator
					+ maxListenerCount + separator
					+ bitRate;
		}
		// Artist, album and year are emptied on every fill, so their dialog rows are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be
	 * different objects, then stores the mode name under "PLAYLIST_MODE". getPlaylistMode reads
	 * that preference first, so the shuffle toggle in onClick depends on this write. commit writes
	 * synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = mode;
		}

		// Remember setting
		SharedPreferences state = getPlayerPreferences();
		if (null != state) {
			SharedPreferences.Editor ed = state.edit();
			if (null != ed) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Toast
		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through setRepeatMode. The stored
	 * "REPEAT_MODE" is reapplied to every playlist that PlaylistManagerReceiver installs.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}

		if (null != playlist) {
			playlist.repeatMode = mode;
		}

		// Remember setting
		SharedPreferences state = getPlayerPreferences();
		if (null != state) {
			SharedPreferences.Editor ed = state.edit();
			if (null != ed) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		// Toast
		if (null != text && text.length() > 0) {
			showToast(text);
		}
	}

	// Whether the cached file with the given name exists
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Brings the service's playlist in line with the given one
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service index is kept when it still points at the service's current
					// item; otherwise the current item is searched for in newPlaylist, first as an
					// item and then by URI. For example, index 3 no longer matching while the
					// current item sits at 5 gives index 5; not found gives -1, which isValidIndex
					// rejects, so the index is left as it is.
					int selection = servicePlaylist.getCurrentIndex();
					if (selection == -1 || !AudioItem.areSame(servicePlaylist.getItem(selection), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							selection = newPlaylist.indexOf(track);
							if (selection == -1) {
								selection = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							selection = -1;
						}
					}

					if (newPlaylist.isValidIndex(selection)) {
						newPlaylist.setCurrentIndex(selection);
					}
				}
				// The playback state is copied whenever the service has a playlist, even when the
				// selection step was skipped.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service has no playlist yet.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Keeps the cache states of the playlist items up to date
	final class PlaylistLoadTask
			extends AsyncTask {
		Radio97579 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist list = activity.playlist;
			boolean modified = false;

			if (null != list && null != activity.audioCacheService) {
				// With caching not allowed validateFile is false, so every completed or downloaded
				// entry is treated as missing and demoted.
				boolean validateFile = NetworkState.isCachingAllowed();
				boolean validateUrl = NetworkState.isDownloadAllowed();

				if (null != activity.audioService) {
					boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item is only used when the service plays this
					// playlist; otherwise AudioItem.empty() is compared instead.
					AudioItem currentTrack = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String itemUrl = item.uri;
							boolean underway = item.isSameTrack(currentTrack);

							// Update cache info
							if (activity.audioCacheService.isItemAvailable(itemUrl)) {
								CacheItem che = activity.audioCacheService.getItem(itemUrl);
								// A completed entry whose file is gone is marked not completed.
								if (che.completed) {
									// Stored item must still exist
									boolean valid = validateFile && activity.cacheFileExists(che.fileName);
									if (!valid) {
										activity.audioCacheService.setItemCompleted(itemUrl, false);
										modified = true;
									}
								} else if (che.state == CacheItem.CacheState.DOWNLOADED) {
									// Regular item in storage cache
									boolean validFile = validateFile && activity.cacheFileExists(che.fileName);
									if (validFile) {
										activity.audioCacheService.setItemCompleted(itemUrl, true);
									} else {
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								// Request item be cached from stream, if necessary
								CacheItem.CacheState state = che.state;
								// Queued entries are downloaded only when downloads are allowed
								// and the item is a downloadable, non-live track.
								if (validateUrl && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!servicePlaylist || !underway)) {
									// Expire current track if no longer playing it
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// Update state of the current track
							if (servicePlaylist && underway) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemState(itemUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String itemUrl = item.uri;

							// Update cache info
							if (activity.audioCacheService.isItemAvailable(itemUrl)) {
								CacheItem che = activity.audioCacheService.getItem(itemUrl);
								if (che.completed) {
									boolean count = validateFile && activity.cacheFileExists(che.fileName);
									if (count) {
										// A completed entry with its file present needs no change,
										// so modified is not set for it.
										continue;
									} else {
										activity.audioCacheService.setItemCompleted(itemUrl, false);
									}
								} else if (che.state == CacheItem.CacheState.DOWNLOADED) {
									// Regular item in storage cache
									boolean validFile = validateFile && activity.cacheFileExists(che.fileName);
									if (validFile) {
										activity.audioCacheService.setItemCompleted(itemUrl, true);
									} else {
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}
								} else {
									// Entries in other states are skipped without counting as a
									// change.
									continue;
								}

								modified = true;
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.audioCacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The adapter is notified only if the task was not cancelled, something changed and
			// the list still exists.
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Detects audio playback events by listening for intents from AudioService
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent resultIntent) {
			String action = resultIntent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = resultIntent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				resultIntent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws for a missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is starting: show its text, show pause, stop blinking and reset
					// the progress to zero.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Force state
						updatePlayPauseButtons(true);

						stopBlinking();

						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					// The title is cleared unless it is null or already shows the no_track text,
					// so that message stays visible.
					case Stopped:
						resetProgress();

						// Force state
						updatePlayPauseButtons(false);

						stopBlinking();

						// Clear current media title
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// syncPlayerUi restarts the once-a-second progress updates.
					case Playing:
						syncPlayerUi();

						// Force state
						updatePlayPauseButtons(true);

						// Unfreeze time display
						stopBlinking();

						break;

					// The time display blinks until playing resumes or stops.
					case Paused:
						// Force state
						updatePlayPauseButtons(false);

						// Freeze time display
						startBlinking();

						break;

					default:
						break;
				}

				// Redrawn after every state change so the row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int seekPosition = resultIntent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = resultIntent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = resultIntent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				if (null == text || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String error = resultIntent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (null != error) {
					setTrackTitle(error);
				}
			}
		}    // onReceive
	}    // AudioServiceReceiver

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
		}
	}    // AudioCacheServiceReceiver

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}    // onReceive
	}    // SetRingtoneReceiver

	/**
	 * Installs playlists produced by the manager service and updates the refresh spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service holds no
				// playlist or the same one as the old local playlist, false when no service is
				// bound.
				boolean isCurrent = audioService != null
						? audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)
						: false;

				// Repeat mode comes from getRepeatMode on every load. Shuffle mode comes from
				// getPlaylistMode.
				Playlist.RepeatMode savedRepeatState = getRepeatMode();
				Playlist.ShuffleMode savedShuffleState = getPlaylistMode();

				// The manager hands over the playlist through a static getter; a null result
				// leaves everything unchanged.
				Playlist newPlaylist = Radio97579_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatState;
					playlist.shuffleMode = savedShuffleState;
					// Order matters: the service receives the list with its selection carried
					// over, then the adapter shows it, then the manager saves it.
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					savePlaylist();

					// Keep playing list already playing
					if (isCurrent) {
						// Replaces the service's list even when applyPlaylistToService left it
						// unchanged.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();

					// Ensure a paused track is flashing
					if (audioService != null
							&& isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved file the playlist is expanded from resources, which later
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that the expand request already asked the
				// manager to save, and the controls are not synced here.
				boolean isCurrent = audioService != null
						? audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)
						: false;

				Playlist.RepeatMode savedRepeatState = getRepeatMode();
				Playlist.ShuffleMode savedShuffleState = getPlaylistMode();

				Playlist newPlaylist = Radio97579_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatState;
					playlist.shuffleMode = savedShuffleState;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			} else if ("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.ERROR".equals(action)) {
				String reason = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (null != reason) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(reason);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}    // onReceive
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches saved state.
	 * The view is cached; onStop and playTrack drop the cache so it is looked up again.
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

	// PlaylistAdapter.ItemClickListener method
	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.ContextMenuListener method
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selectedItemPosition) {
		if (null != playlist && playlist.isValidIndex(selectedItemPosition)) {
			AudioItem clickedItem = playlist.getItem(selectedItemPosition);
			if (null != clickedItem) {
				menu.setHeaderTitle(clickedItem.title);
				// Add track info item
				menu.add(6, selectedItemPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && Radio97579.this.isPhoneDevice()) {
				menu.add(1, selectedItemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, selectedItemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, selectedItemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, selectedItemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handles play/pause/stop/prev/next/shuffle/repeat button events
	@Override
	public void onClick(View view) {
		if (null != view) {
			final int id = view.getId();

			if (id == R.id.play) {
				// Start media playback at the currently-selected index
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int idx = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", idx);
					playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					sendAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Stop playing and reset to start of track
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Just move if playing list
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}

				// Select previous track
				else if (null != playlist) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Just move if playing list
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}

				// Select next track
				else if (null != playlist) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Always toggle between SHUFFLE and SEQUENTIAL
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
				switch (null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	public boolean onContextItemSelected(MenuItem contextItem) {
		int selectedPosition = contextItem.getItemId();
		if (selectedPosition == -1) {
			return super.onContextItemSelected(contextItem);
		}

		int groupId = contextItem.getGroupId();
		switch (groupId) {
			// Sound groups first check the right to change settings; when missing, the user is
			// asked and onActivityResult resumes, after which storage permission is checked.
			case 1:
				if (ringtoneAllowed) {
					// Check write settings access and request if necessary
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_READ_STORAGE_RINGTONE, selectedPosition);
					} else {
						requestWriteSettingsPermission(REQUEST_READ_STORAGE_RINGTONE, selectedPosition);
					}
				}
				break;

			case 2:
				if (notificationSoundAllowed) {
					// Check write settings access and request if necessary
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_READ_STORAGE_NOTIFICATIONS, selectedPosition);
					} else {
						requestWriteSettingsPermission(REQUEST_READ_STORAGE_NOTIFICATIONS, selectedPosition);
					}
				}
				break;

			case 3:
				if (alarmSoundAllowed) {
					// Check write settings access and request if necessary
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_READ_STORAGE_ALARM, selectedPosition);
					} else {
						requestWriteSettingsPermission(REQUEST_READ_STORAGE_ALARM, selectedPosition);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent resultIntent = null;

					// Get clicked item to share
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(selectedPosition);
						if (null != listItem) {
							// Build text
							String url = buildNowPlayingText(listItem);
							String msg;
							if (url.length() == 0) {
								// An item that yields no text is shared with the default text
								// naming the station.
								msg = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							} else {
								msg = url;
							}

							resultIntent = new Intent(Intent.ACTION_SEND);
							resultIntent.setType("text/plain");
							resultIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(Radio97579.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio97579.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (null != resultIntent) {
						startActivity(resultIntent);
					}
				}
				break;

			// Downloads the track and plays it afterwards. The immutable PendingIntent targets
			// AudioService's play action with the index, playlist id, manager prefix, title and a
			// nested PendingIntent that reloads the playlist, so playback can start even if the
			// list is not loaded when the download ends. Separate request codes from IdGenerator
			// keep the two PendingIntents from being merged, since extras do not make
			// PendingIntents distinct.
			case 11:
				if (null != playlist) {
					AudioItem clickedItem = playlist.getItem(selectedPosition);
					if (null != clickedItem && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
						// Make PendingIntent for playback after download
						int autoPlayIntentId = IdGenerator.next();
						Playlist servicePlaylist = playlist;
						String schemeOrOtherStringValuedTag = clickedItem.title;
						Intent autoPlayIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, Radio97579.this, AudioService.class);
						autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", selectedPosition);
						autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

						if (servicePlaylist != null) {
							autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", servicePlaylist.id);
						}
						autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97579_PlaylistManager.getActionPrefix());
						if (null != schemeOrOtherStringValuedTag && !schemeOrOtherStringValuedTag.isEmpty()) {
							autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", schemeOrOtherStringValuedTag);
						}

						// Need to wait for playlist to load
						Intent loadPlaylistIntent = Radio97579_PlaylistManager.createLoadIntent(Radio97579.this, "Radio97579_playlist.json");
						autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio97579.this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent autoPlayPending = PendingIntent.getService(
								Radio97579.this, autoPlayIntentId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
						if (null != autoPlayPending) {
							// The bound cache service is used when available; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same PendingIntent.
							if (null != audioCacheService) {
								audioCacheService.downloadItem(clickedItem.uri, false, true, autoPlayPending);
							} else {
								// Request download and play
								Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", clickedItem.uri);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);    // download and play

								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoPlayPending);
								startService(downloadIntent);
							}
							sendAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Radio97579.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}    // playlist not null
				break;

			// Download only, through the bound cache service or a DOWNLOAD intent with AUTOPLAY
			// false; live streams and non-downloadable items are skipped.
			case 12:
				if (null != playlist) {
					AudioItem listItem = playlist.getItem(selectedPosition);
					if (null != listItem && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.requestDownload(listItem.uri);
						} else {
							// Request a save
							Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", listItem.uri);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (null != playlist && null != audioCacheService) {
					AudioItem listItem = playlist.getItem(selectedPosition);
					if (null != listItem) {
						audioCacheService.cancelDownload(listItem.uri);
					}
				}
				break;

			case 14:
				// Fall through
			case 15:
				// Groups 14 and 15 both play the selected row.
				playTrack(selectedPosition);
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Acts only when the selected row is the current track of the playlist the service
				// is playing.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean notPlayingSelected = playingThisPlaylist && playlist.isCurrentIndex(selectedPosition);
					if (notPlayingSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean notPlayingSelected = playingThisPlaylist && playlist.isCurrentIndex(selectedPosition);
					if (notPlayingSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// For the current track of the playing list the service resets playback and the saved
			// progress is set to 0; for another track only the saved progress is reset, which
			// needs the cache service. Either way the list is redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean restartRequired = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						// Restart from beginning
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(selectedPosition), 0);
						}
						restartRequired = true;
					} else if (audioCacheService != null) {
						// Restart from beginning
						audioCacheService.setItemProgress(playlist.getUri(selectedPosition), 0);
						restartRequired = true;
					}

					if (restartRequired) {
						// Force visible indicator change
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes through the bound cache service or, without it, through a DELETE intent.
			case 19:
				if (null != playlist) {
					AudioItem listItem = playlist.getItem(selectedPosition);
					if (null != listItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteItem(listItem.uri);
						} else {
							// Request a delete
							Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", listItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			case 6:
				// Show track info dialog
				if (null != playlist) {
					AudioItem listItem = playlist.getItem(selectedPosition);
					if (null != listItem) {
						pendingTrackItem = listItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			default:
				return super.onContextItemSelected(contextItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views, restores saved state, decides where the playlist comes from and arms
		// autoplay. The controls stub is inflated before the buttons are looked up, since they
		// live in its layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97579_activity_title);

		// Inflate the player controls
		ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
		if (null != audioControls) {
			audioControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the inflated layout's root already has.
			audioControls.setInflatedId(View.NO_ID);
			View inflatedView = audioControls.inflate();
			if (null == inflatedView) {
				audioControls.setVisibility(View.GONE);
			}
		}

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		if (null == stopButton) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		// Restore saved values
		boolean restoringTrackInfo;
		// A pending info fetch counts as restoring track info, so the playlist load below is asked
		// for at once.
		if (savedInstanceState != null) {
			// Restore track info state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingTrackItem) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Check for a request to autoplay on launch
		boolean openNotificationButton = false;
		Intent launchIntent = getIntent();
		if (null != launchIntent) {
			// The autoplay index is honoured only on a fresh launch, so recreation after rotation
			// does not restart a track.
			autoPlayTrack = (null == savedInstanceState) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			openNotificationButton = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification does not autoplay track 0.
		autoPlayOnStart = savedInstanceState == null && !openNotificationButton;

		// When the manager is idle, an expandable playlist is loaded through the manager and the
		// refresh item is kept; otherwise the playlist is built at once from the resource arrays
		// and shown. While the manager is busy the activity waits for its broadcasts.
		if (!Radio97579_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97579_track_types, R.array.Radio97579_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at once when showing track info, otherwise only if older than a day
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97579/radio_playlist_468639_504518_97579";
				Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio97579_track_files, R.array.Radio97579_track_titles, R.array.Radio97579_track_descriptions, R.array.Radio97579_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getPlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();

				refreshPlaylistAdapter();
			}
		} else {    // is loading or expanding
			if (null == savedInstanceState) {
				// On a fresh launch both flags get the same value; after recreation the restored
				// values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97579_track_types, R.array.Radio97579_track_files);
			}

			// Show the progress spinner until state changes
			if (Radio97579_PlaylistManager.isExpanding(this)) {
				// The spinner is shown only while expanding, not while loading.
				showRefreshAction();
			}
		}

		// Set media player control buttons to change music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Device rotation
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != disp) {
			displayRotation = disp.getRotation();
		}

		// Update colors
		applyToolbarTheme(-1);
	}

	// Build dialogs
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		Context context = this;

		switch (dialogId) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(context)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progDialog = new ProgressDialog(context);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							// With no running task, cancelling only dismisses the dialog.
							public void onCancel(DialogInterface dialog) {
								if (null != pendingTask) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingTrackItem = null;
									removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							}        // onCancel
						}    // DialogInterface.OnCancelListener
				);
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}    // onCreateDialog

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate a menu based on the menu XML resource file
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Get pointer to update option
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}    // onCreateOptionsMenu

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner into the same layout used in onCreate.
		super.onDelayedAdLoad();

		// Initialize ads and attach to layout
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancel pending track info requests
		if (null != pendingTask) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Stop the blinking and the progress updates, which would otherwise keep running
		if (null != blinkTask) {
			blinkTask.stop();
		}
		if (null != currentTimeView) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Release references
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}    // onDestroy

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionSelected;

		int optionId = item.getItemId();
		switch (optionId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				optionSelected = true;
				break;

			case R.id.refresh:
				// Refresh the playlist
				saveListPosition();
				expandPlaylist();

				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				optionSelected = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					optionSelected = true;
					break;
				}
				optionSelected = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					optionSelected = true;
					break;
				}
				optionSelected = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					optionSelected = true;
					break;
				}
				optionSelected = false;
				break;

			case R.id.share:
				// Build share text
				String shareText = "";

				if (null != audioService && audioService.hasCurrentTrack()) {
					String trk = audioService.getNowPlayingText();
					if (null != trk && trk.length() > 0 && !trk.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trk);
					}
					AudioItem current = audioService.getCurrentItem();
					if (null != current && current.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += current.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// If not playing anything then make default share text
				if (0 == shareText.length()) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				optionSelected = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				optionSelected = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				optionSelected = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				optionSelected = true;
				break;

			default:
				optionSelected = false;
				break;
		}

		// Items returning false are also passed to the superclass.
		return optionSelected || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case TRACK_INFO_DIALOG:
				// Don't try this if we haven't run onCreateDialog yet
				if (showingTrackInfo && null != trackInfoView) {
					String str = "";

					TextView txt;
					View div;
					View hdr;

					// Set title
					txt = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != txt) {
						// An empty title shows the track_has_no_title text.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							str = getString(R.string.track_has_no_title);
						} else {
							str = trackInfoTitle;
						}
						txt.setText(str);
					}

					// Set artist
					hdr = trackInfoView.findViewById(R.id.artist_heading);
					div = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (null != hdr) {
							hdr.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != txt) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != hdr) {
							hdr.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != txt) {
							txt.setVisibility(View.GONE);
						}
					}

					// Set album
					hdr = trackInfoView.findViewById(R.id.album_heading);
					div = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (null != hdr) {
							hdr.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != txt) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != hdr) {
							hdr.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != txt) {
							txt.setVisibility(View.GONE);
						}
					}

					// Set year
					hdr = trackInfoView.findViewById(R.id.year_heading);
					div = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (null != hdr) {
							hdr.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != txt) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != hdr) {
							hdr.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != txt) {
							txt.setVisibility(View.GONE);
						}
					}
					// Set Shoutcast metadata
					hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
					div = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (null != hdr) {
							hdr.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != txt) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != hdr) {
							hdr.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != txt) {
							txt.setVisibility(View.GONE);
						}
					}
					// Set description
					hdr = trackInfoView.findViewById(R.id.description_heading);
					div = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (null != hdr) {
							hdr.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != txt) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);

							// Restore the previous scroll position once the text is laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// Posted so the scroll happens after the text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (null != hdr) {
							hdr.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != txt) {
							txt.setVisibility(View.GONE);
						}
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem item = pendingTrackItem;
				if (null != item) {
					if (item.type.isLiveStream()) {
						// Query the stream only once for each bad URL
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;

							StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
								@Override
								public void onResolved(TrackInfo2 info) {
									onTrackInfo(info);
								}

								// No info: the request failed (-1) or the answer is not a status
								// page (-3).
								@Override
								public void onError(String url, int code) {
									onTrackInfo(null);
								}

								// Failures are recorded, so the next request for the same stream
								// shows empty info without querying.
								private void onTrackInfo(TrackInfo2 info) {
									if (null == info || info == TrackInfo2.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							pendingTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							// A stream that failed last time shows its basic info at once, with
							// the Shoutcast section hidden.
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = item;

						TrackInfoCallback listener = new Radio97579TrackInfoCallback(this, item);

						if (item.isAsset()) {
							// This is an asset
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String uri = item.uri;
								String dir = null != playlist ? playlist.folder : null;
								// The playlist folder is prefixed when not empty: folder "a" and
								// uri "b.mp3" give "a/b.mp3".
								String path = null != dir && !"".equals(dir) ? dir + "/" + uri : uri;

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (null != handler) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Show what is known about the track
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(listener);
							pendingTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {    // pending track item is null
					// Without a pending item, for example after recreation, the progress dialog is
					// closed with an error toast.
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								Toast.makeText(Radio97579.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainedForConfig = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_READ_STORAGE_NOTIFICATIONS: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_READ_STORAGE_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainedForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus newStatus = Radio97579_PlaylistManager.readStatus(this);
			if (newStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (newStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}    // onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}    // onRestoreInstanceState

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save track info state
		if (null != pendingTrackItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
		// Save refresh button state
		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		// Save menu options state
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save playlist file state
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text state
		outState.putString("StatusText", statusText);

	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {    // Start audio service so client can bind to it
			// Set before bindService so a second call cannot issue another bind; onStop or the
			// connection change it.
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}    // not bound

		// Listen for playback event messages sent by AudioService
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}    // created receiver
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}    // created receiver
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}    // created receiver
		}

		// Update the UI
		syncPlayerUi();
	}    // onStart

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already busy with it
		if (playlistExpandable && !Radio97579_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbind after any bind request, connected or not. Both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			// Detach player from UI
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Remove listeners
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

		// Detach from UI
		trackTitleView = null;
		seekBar = null;
		// Also clears progressPending, so a spinner is not carried into the next menu.
		hideRefreshAction();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97579_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// Change the background color if we got one from title image
		if (swatchColor != -1) {
			commonControlsColor = swatchColor;
			LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlView) {
				controlView.setBackgroundColor(commonControlsColor);
			}
		}

		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "radio_event", the lower-cased activity type plus "_event"; it has no side effects.
	 */
	private static String sendAnalyticsEvent() {
		String activity = "Radio";

		return activity.toLowerCase() + "_event";
	}

	/**
	 * Gives the manager a playlist built without tracks that carries the path and modes, then
	 * sends EXPAND with the resource array ids, the file name and a request to save afterwards.
	 * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		// The service sets the status and expands the playlist
		Intent expandIntent = new Intent("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97579_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97579/radio_playlist_468639_504518_97579";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio97579_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97579_track_files);
		expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97579_track_titles);
		expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97579_track_descriptions);
		expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97579_track_types);
		expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97579_playlist.json");
		expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();
	}

	// Create a new adapter and supply the new playlist data
	private void refreshPlaylistAdapter() {
		if (null == recyclerView) {
			return;
		}

		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97579));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Start playing at index encoded in intent
		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean isNewService = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && isNewService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayOnStart) {
				// Nothing to start, and autoPlayOnStart is already false.
				return;
			} else {
				boolean isNewService = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && isNewService) {
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	// Start playing selected track
	protected void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (null != item && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			startService(playIntent);

			trackTitleView = null;

			// Update the UI
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}    // playTrack

	// Sets the selected track as ringtone, notification or alarm sound
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, e.g. "Invalid
	 * type: 7".
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * The time view is looked up once and cached; onStop does not clear it.
	 */
	private void setCurrentTimeText(String positionString) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(positionString);
		}
	}

	/**
	 * Does nothing without a blink timer.
	 */
	private void startBlinking() {
		if (null != blinkTask) {
			blinkTask.start();
		}
	}

	/**
	 * Forces the time visible so it is not left hidden partway through a blink; skipped while the
	 * time view has not been looked up.
	 */
	private void stopBlinking() {
		if (null != blinkTask && null != currentTimeView) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again after onStop has cleared it.
	 */
	private void resetProgress() {
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Whether the service is playing this activity's playlist
	private boolean isPlaylistPlaying() {
		return null != audioService
				&& null != playlist
				? playlist.isSamePlaylist(audioService.getPlaylist())
				: false;
	}

	/**
	 * False for a null URL. With lastBadHtml still null, every non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return null != url
				? !url.equals(lastBadHtml)
				: false;
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the per-activity preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		final String PREFERENCES_PACKAGE = "com.galravik.unitedkingdomradio.AudioActivity";

		return getSharedPreferences(PREFERENCES_PACKAGE, MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, then the playlist's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws if the saved name is not a known mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences state = getPlayerPreferences();
		if (null != state) {
			String savedMode = state.getString("PLAYLIST_MODE", null);
			if (null != savedMode) {
				mode = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}

		if (null == mode) {
			mode = null != playlist
					? playlist.shuffleMode
					: null != audioService
					? audioService.getShuffleMode()
					: Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saved value or OFF; the playlist's own mode is not consulted.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences state = getPlayerPreferences();
		String savedMode = null != state ? state.getString("REPEAT_MODE", null) : null;
		return null != savedMode ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	// Scroll the list to the last known position
	private void restoreListPosition() {
		int index = 0;
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (null != state) {
			index = state.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// If no track is completely visible, use the first track
	private void saveListPosition() {
		if (null != layoutManager) {
			// index is zero-based
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the first row is stored.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (null != state) {
				SharedPreferences.Editor ed = state.edit();
				if (null != ed) {
					ed.putInt("listIndex", index);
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
	 * From Android M the user grants this right on a settings screen, so it is queried; earlier
	 * versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		} else {
			hasPermission = true;
		}

		return hasPermission;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager counts as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return null == telman || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Checks if external storage is available for read and write
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Replaces the refresh item with the progress layout. Before the menu exists, progressPending
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		} else {
			// Menu not created yet; show the progress once it is
			pending = true;
		}
		progressPending = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	// Updates the track title, time and buttons from the service
	void syncPlayerUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so it is set before the service
	 * starts; completion is broadcast as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.galravik.unitedkingdomradio.Radio97579.PlaylistManager.action.SAVE",
				null, this, Radio97579_PlaylistManager.class);
		saveIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
				"Radio97579_playlist.json");
		Radio97579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * OK and Cancel share one listener that tells them apart by button; back or an outside touch
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog(String prompt,
								   DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (null != text && text.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the theme's toolbar text color when the theme attribute resolves, and otherwise
	 * keeps the previous color. The tint is then derived from that color. Play, pause and stop
	 * icons and the title and time text are colored; the locals shadow the fields, so the cached
	 * views are not changed.
	 */
	private void applyToolbarTheme(int bodyTextColor) {
		if (bodyTextColor == -1) {
			// Use the theme's default
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarThemeColor = bodyTextColor;
			}
		} else {
			// Remember custom toolbar theme color
			toolbarThemeColor = bodyTextColor;
		}

		toolbarTintColor = toolbarThemeColor;
		int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), toolbarThemeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (null != playButton) {
			playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (null != pauseButton) {
			pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (null != trackTitleView) {
			trackTitleView.setTextColor(toolbarThemeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (null != currentTimeView) {
			currentTimeView.setTextColor(toolbarThemeColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (null != stopButton) {
			stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}
}
