/*
 * Shows a radio station's playlist in a list with play, pause and stop controls, and drives a
 * bound AudioService by sending it action intents while following its state through local
 * broadcasts. The playlist is either built straight from resource arrays or, when those arrays
 * call for it, loaded or expanded by the Radio97594_PlaylistManager service, which hands the
 * finished list back through its shared playlist slot and a broadcast. onStart binds the audio
 * service and registers the receivers, and onStop undoes both and saves an expandable playlist.
 * Context menu actions lead into sharing, a track info dialog fed by background tasks, sound
 * setting behind a two-step permission flow, and cache downloads through AudioCacheService.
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
 * Acts as its own click listener for the control buttons, and as the adapter's listener for row
 * clicks and row context menus.
 */
public class Radio97594 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debug = true;

	/**
	 * One static helper is shared by every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and both share
	 * paths pass it to StationNames.getName for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Hold the sound request code and the list position while a permission dialog or the system
	 * settings page is open; -1 in both means nothing is pending. Each result handler clears them
	 * once it has acted.
	 */
	private int pendingRequestCode = -1, pendingRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme, which uses it as the icon filter and text color of the
	 * playback controls.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorTint = 0xDFFFFFFF;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting. shareMenuVisible decides whether the toolbar share action
	 * stays in the options menu.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true,
			shareMenuVisible = true;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view is missing. The
	 * receivers compare it with the no_track string to decide whether a stopped player should
	 * blank the title, and it is saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding is
	 * true from a bindService call until onStop. onStart checks both so it never binds twice, and
	 * onStop unbinds when either is set.
	 */
	private boolean cacheBound, serviceBound = false, serviceBinding = false;
	/**
	 * Flipped on each blink tick, so the time label alternates between shown and hidden.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity, so runnables posted from task callbacks run on the thread that
	 * created the activity, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index read from the launch intent's "AutoPlayTrack" extra on a fresh start, -1 when
	 * absent. Whichever of onServiceConnected and refreshPlaylistView first runs with both a
	 * playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * autoPlayPending asks for track 0 to start on a fresh launch that did not come from a
	 * notification. wasRetained is set when a non-configuration instance is retained and cleared
	 * again in onPause.
	 */
	private boolean autoPlayPending, wasRetained;

	//
	// Track info task, dialog, and other properties associated with them
	//
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog should be on screen. It is saved and restored across
	 * recreation, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is set when Track info is chosen and cleared by
	 * showTrackInfo, onDestroy and cancelling the wait dialog. The stream listener checks it, so a
	 * result that arrives after one of those is dropped.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, if any, so the wait dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoLoadTask;
	/**
	 * The stream URL whose info request last failed. The next request for that same URL skips the
	 * network fetch. Being volatile, a write made on any thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistLoadTask preloadTask;

	//
	// Playlist properties
	//
	private Playlist playlist;
	/**
	 * playlistExpandable is true when the track resources require the manager service to load or
	 * expand the list. needRefreshAction keeps the refresh item in the options menu for such
	 * lists.
	 */
	private boolean playlistExpandable, needRefreshAction;

	//
	// List and refresh action
	//
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean progressRunning;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheHandle cacheLink;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	//
	// Views on the UI
	//
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			// The service returns a ServiceBinder; serviceRef.get() can yield null, and every
			// later use of audioService checks for that.
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist gets the blinking time label as soon as
			// the screen connects.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.start(); // Pause the blinker
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's playlist without
				// auto play, so connecting alone never starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Because && binds tighter than ||, the test reads stopped, or paused on some
				// other playlist. A service paused on this list, or playing anything, is not
				// interrupted; the request is dropped either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The active cache is named first; the second call then hands the service this
			// activity's own cache file name.
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97594_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			// The cache link only has meaning while the service is connected.
			cacheLink = null;
		}
	};

	/**
	 * Each tick flips the time label. BlinkTimer.stop can leave the label hidden, which is why
	 * every caller sets it back to VISIBLE right after stopping.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkState)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reposts itself every second only while the service reports playing, so it ends by itself on
	 * pause or stop. A position of -1 means none and shows "0:00"; with no seek bar the label is
	 * used to schedule the next run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) // If still playing, update again
						seekBar.postDelayed(this, 1000);
				} else { // No seekbar, update the text only
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying()) // If still playing, update again
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Gates the receivers and UI updates: true only when the service and a playlist both exist and
	 * the service holds this same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A non-empty result is wrapped in listening_to. For example, title "Song", artist "A" and year
	 * "1999" give "Song (A, 1999)". A shareable URI follows after a space, and an item with no
	 * title falls back to its URI; with neither, the result is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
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
				// The parenthesis lists whichever of artist, album and year are present,
				// comma-separated in that order. For example, title "Song" with only album "B"
				// gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum)
							title = title + ", " + album;
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasAlbum) {
						title = title + album;
						if (hasYear)
							title = title + ", " + year;
					}
					else if (hasYear)
						title = title + year;
					title = title + ")";
				}
				// A shareable URI goes after the title, separated by one space.
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title = title + " "; // Separate song title and URL
					title = title + item.uri;
				}
				text = title;
			}
			else { // No title: fall back to the URI
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Reacts only while the service plays this screen's playlist, so broadcasts about another list
	 * leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must name an AudioService.PlaybackState constant; valueOf
					// throws for a null or unknown name.
					String stateString = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
					intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateString)) {
						// Preparing shows the now playing text and the pause button, and resets
						// the seek bar and time to zero.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updateControlVisibility(true);
							if (blinkController != null && timeCurrentView != null) {
								blinkController.stop(); // Resume blinking
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						case Stopped:
							// onStop nulls the seek bar, so it is looked up again before being
							// reset.
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updateControlVisibility(false);

							if (blinkController != null && timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// A real title or error message is blanked on stop, while the no_track
							// text is left as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing:
							updatePlaybackUi();
							updateControlVisibility(true);
							if (blinkController != null && timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts the blinking time label.
						case Paused:
							updateControlVisibility(false);
							if (blinkController != null)
								blinkController.start();
							break;
						default:
							break;
					}
					// Every state change redraws the rows, so row indicators follow the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 and goes through TimeFormatter for the
						// label.
						int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. For a stopped service, text other
					// than no_track is blanked when the current status is also not no_track.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Audio has stopped. If a status message is shown, clear the text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					setTrackTitle(text);
				} else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title in place.
					String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	//
	// Show the "Get Track Info" dialog with Shoutcast stream data and track info
	//
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Both are cleared before posting, so another stream callback for the same request finds
		// pendingTrackItem null and shows nothing more.
		trackInfoLoadTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The wait dialog (id 3) is removed before the info dialog (id 2) is shown.
					removeDialog(3);
					// The empty marker is compared by identity. With data, the title gets the song
					// after a blank line, for example item "Station" and song "Song" give
					// "Station", an empty line, then "Song". The status line says online when
					// status is non-zero.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator +
								info.getSongTitle() : item.title;
						trackInfoShoutcast =
								getString(info.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These three stay empty here, so onPrepareDialog hides the artist, album and
					// year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the fields set above.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to both this screen's playlist and the service's, which may be different
	 * objects, then stores it under PLAYLIST_MODE. getPlaylistMode reads that value first on later
	 * calls.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so an immediate getPlaylistMode sees the new value.
				editor.commit();
			}
		}
		// Menu selections pass null and show nothing; the shuffle button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service is told through its setter rather than through its playlist field.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * False with no cache service or an empty name; otherwise checks the file at the path the
	 * service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	//
	// Hand a newly loaded playlist to the audio service, keeping the current track position
	//
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens. A service with no list takes the new
		// one with no index work.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service still holds this screen's previous list object, the new list is
				// handed over with its own index. When it holds some other playlist entirely, the
				// service is left alone.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only if its item matches what the
					// service is playing. Otherwise the new list is searched by item, then by URI.
					// For example, current item found at 4 in the new list gives index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// Only a valid index is applied, so -1 leaves the new list's own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player's state before the handover, so rows show it
				// at once.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * An unset preference gives OFF; a stored name must match a RepeatMode constant or valueOf
	 * throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
	}

	/**
	 * type must be one of the three RingtoneManager types, since getSoundTypeName throws for any
	 * other value.
	 */
	private void setSoundFromItem(int position, int type) {
		// The work is refused with a toast when external storage is not mounted, when the item is
		// a live stream, and for a ringtone on a device with no phone.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream())
						Toast.makeText(
								Radio97594.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio97594.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					} else {
						// SetRingtoneService gets the item, the playlist folder and the sound
						// type, and does the work off this screen.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio97594.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up lazily; a layout without it makes this a no-op.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private void playTrack(int position) {
		// The index is set before the list goes to the service, so the service receives it
		// pointing at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, which must hold the same list for the position to
		// match.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			// Nothing happens until the service is connected.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
				// Starting the service as well as binding lets playback continue after this screen
				// unbinds in onStop.
				startService(playIntent);

				// Nulling the view makes updatePlaybackUi write the title again, since it only
				// sets the title when this view is null.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * One toast is reused, so a new message replaces the text on screen instead of queuing another
	 * toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs a phone, matching the refusal in setSoundFromItem.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97594_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The three sound codes double as permission request codes and as the soundType in
	 * requestSoundPermission; 50 marks the return from the system settings page.
	 */
	private static final int REQUEST_RINGTONE_SOUND = 1, REQUEST_ALARM_SOUND = 3, REQUEST_NOTIFICATION_SOUND = 2,
			REQUEST_WRITE_SETTINGS_ACTIVITY = 50;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_NOTIFICATION_SOUND:
				// One permission is requested at a time, so only the first result is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			case REQUEST_RINGTONE_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; canWriteSettings asks the system again. If access was
		// granted and a request is pending, the flow continues to the storage permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS_ACTIVITY) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestSoundPermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onCreateItemContextMenu; -1 goes to the base
		// class.
		int position = item.getItemId();
		if (position != -1) { // -1 is not a position in the list
			switch (item.getGroupId()) {
				// Each sound action first needs system settings write access, then storage
				// permission; requestWriteSettingsPermission and requestSoundPermission chain
				// those steps.
				case 1: // Ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(REQUEST_RINGTONE_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_SOUND, position);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(REQUEST_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case 3: // Alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(REQUEST_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
						}
					}
					break;
				// With an empty now playing text, the share falls back to the station name from
				// StationNames.
				case 4: // Share
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String text = getNowPlayingText(item2);
								if (text.length() == 0) {
									String stationName = StationNames.getName(this, accentColor);
									text = getString(R.string.listening_to, stationName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				// Showing dialog 3 calls onPrepareDialog, which starts the fetch for
				// pendingTrackItem.
				case 6: // Track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							pendingTrackItem = item2;
							showDialog(3); // Track info is fetched when the dialog is prepared
						}
					}
					break;
				case 11: // Download, then play, track
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator.
							// Extras are not part of intent matching, so a reused code could
							// return an earlier PendingIntent carrying an older track index.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title2 = item2.title;

							// The intent that tells the audio service the track is ready to be played
							Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
									null, this, AudioService.class);
							// The play intent carries the track index, playlist id, manager
							// prefix, title and a load intent, so the service can reload the list
							// and play the track once the download ends.
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio97594_PlaylistManager.getPrefix());
							if (title2 != null && !title2.isEmpty()) {
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title2);
							}
							Intent loadIntent = Radio97594_PlaylistManager.createLoadIntent(this, "Radio97594_playlist.json");
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playPendingIntent != null) {
								// A connected cache service is called directly; otherwise the
								// download goes as a DOWNLOAD intent with autoplay set to true.
								if (audioCacheService != null) {
									// Add to cache, not streaming, autoplay when done
									audioCacheService.downloadItem(item2.uri, false, true, playPendingIntent);
								} else {
									Intent intent = new Intent(
											"com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item2.uri);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(
										Radio97594.this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							// Download without autoplay, by intent when no cache service is
							// connected.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item2.uri);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
								startService(intent);
							} else
								audioCacheService.requestDownload(item2.uri);
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
							audioCacheService.cancelDownload(item2.uri);
					}
					break;
				case 14: // Play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // Play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: { // Pause
					// Pause and stop act only on the row that is the current track of the list the
					// service is playing; other rows are ignored.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) { // Is this track playing?
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				}
				case 17: { // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) { // Is this track playing?
							if (playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				}
				case 18: { // Clear
					boolean cacheCleared = false;
					if (audioService != null && playlist != null) {
						// On the current track of the playing list, playback is reset before the
						// cached progress is zeroed. For any other row, only the progress is
						// zeroed, and only with a cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							cacheCleared = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							cacheCleared = true;
						}
						// Rows are redrawn only when something was cleared.
						if (cacheCleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: // Delete
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// Without a connected cache service, the delete goes as a DELETE
							// intent.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item2.uri);
								startService(intent);
							} else
								audioCacheService.deleteItem(item2.uri);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);
		// Handled groups return true even when a gate flag blocked the action.
		return true;
	}

	private void setTrackTitle(String text) {
		// Kept even when the view is missing, for instance state and the no_track comparisons.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private boolean canWriteSettings() {
		// Before API level 23 (M) no special access is needed, so this is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasPhoneService() {
		// No telephony manager counts as having a phone; only a phone type of NONE is refused.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestSoundPermission(int soundType, int position) {
		// Stored first, so the rationale dialog and onRequestPermissionsResult know which sound
		// and row to use.
		pendingRequestCode = soundType;
		pendingRequestArg = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request goes out only after OK, and Cancel or dismiss
			// clears the pending request. Otherwise the system request is made at once, with the
			// sound code as its request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio97594.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			// With storage permission already granted, the sound is set at once and the pending
			// request is cleared.
			switch (soundType) {
				case REQUEST_RINGTONE_SOUND:
					setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	private void requestWriteSettingsPermission(int soundType, int position) {
		// Stored so onActivityResult can resume the request after the settings page closes.
		pendingRequestCode = soundType;
		pendingRequestArg = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								// Positive opens the system settings page
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// Opens this package's write settings page; its return is handled
								// in onActivityResult.
								intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACTIVITY);
								break;
							}
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used to register the three receivers in onStart and unregister them in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97594_activity_title);

		// Inflate the controls
		ViewStub previewStub = (ViewStub)findViewById(R.id.music_controls);
		if (previewStub != null) {

			previewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			previewStub.setInflatedId(View.NO_ID);
			View inflatedView = previewStub.inflate();
			if (inflatedView == null) {
				previewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already set, then wired to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only an unset value is replaced.
		if (accentColor == -1)
			accentColor = StationNames.getDefaultId(this);

		//
		// Restore the state of the UI (if any)
		//
		boolean playerActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A track info dialog that is showing or still loading counts as activity, which
			// forces a fresh playlist load below.
			playerActive = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				playerActive = true;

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

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// Read only on a fresh start, so a recreated screen does not replay the launch
			// request.
			autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch that did not come from a notification starts track 0 once the playlist
		// and service are both ready.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is idle, an expandable list is requested from it and a plain list is
		// built from the resource arrays right away.
		if (!Radio97594_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97594_track_types, R.array.Radio97594_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load without delay if track info is shown or pending, else allow a 24 hour old playlist
				requestPlaylistLoad(!showingTrackInfo && !playerActive ? 86400000L : 0L);
			} else { // Build the playlist from the resources
				// The built list uses automatic expansion, the stored shuffle mode and repeat off,
				// and is tagged with this class name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97594/radio_playlist_468639_504518_97594";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio97594_track_files,
						R.array.Radio97594_track_titles, R.array.Radio97594_track_descriptions,
						R.array.Radio97594_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else { // Playlist is in flight
			// A load is already in flight, so only the flags are set (restored state supplies them
			// otherwise). PlaylistManagerReceiver receives the result.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97594_track_types, R.array.Radio97594_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio97594_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 tells applyToolbarTheme to take the toolbar theme's text color.
		applyToolbarTheme(-1); // Use the toolbar theme's color
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so the dialog is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling also removes the dialog, so the next request builds it
						// afresh; with no task running, nothing happens.
						if (trackInfoLoadTask != null) {
							trackInfoLoadTask.cancel(true);
							trackInfoLoadTask = null;

							pendingTrackItem = null;
							removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is always shown in the toolbar, or removed when shareMenuVisible is
		// false.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Always displays
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument form finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The task is cancelled and pendingTrackItem cleared, so a late stream result shows no
		// dialog.
		if (trackInfoLoadTask != null) {
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.share: {
				String text = "";
				// With a current track, the text is listening_to around the service's now playing
				// text, unless that text is no_track, followed by the item's shareable URI after a
				// space.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) { // Not "No Track"
						text = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.hasShareableUri()) {
							if (text.length() > 0)
								text = text + " ";
							text = text + item.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem item = playlist.getCurrentItem();
						text = getNowPlayingText(item);
					}
				}

				// An empty text falls back to listening_to with the station name.
				if (text.length() == 0) {
					String stationName = StationNames.getName(this, accentColor);
					text = getString(R.string.listening_to, stationName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				return true;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return true;

			// Repeat choices are handled only when a playlist exists; otherwise they go to the
			// base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			// The shuffle choices are stored without a message and still reach the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			// The scroll position is saved before expansion replaces the list.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// This screen's list goes to the service with its current index, or 0 when there
				// is no list.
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
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this list; otherwise only the
				// local selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored preference first, so it follows what was last saved
				// rather than the playlist field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
				// playlist it starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is stored for restoreScrollPosition.
		saveScrollPosition();
		wasRetained = false;
	}

	//
	// Fill in the track info dialog, or start getting the track info when the wait dialog is shown
	//
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // Show track info
			// Each section below is shown only when its text is non-empty, and its heading, rule
			// and text are hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
					title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the dialog's layout, when the
							// content has a height.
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
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) { // Show wait
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream is queried only when its URL differs from the last one that
				// failed; a repeat of a failed URL shows the dialog with empty info at once.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.ResolveListener receiver =
								new StreamInfoTask.ResolveListener() {
									@Override
									public void onResolved(TrackInfo2 info) {
										if (Radio97594.this.pendingTrackItem != null) {
											Radio97594.this.showTrackInfo(item, info);
										}
									}

									@Override
									public void onError(String streamUrl, int code) {
										// Remember the failing page so it is not requested again
										lastBadHtml = streamUrl;
										Radio97594.this.showTrackInfo(item, TrackInfo2.empty());
									}
								};
						StreamInfoTask streamTask = new StreamInfoTask(receiver);
						trackInfoLoadTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					// Files and assets report through Radio97594TrackInfoCallback.
					TrackInfoCallback receiver = new Radio97594TrackInfoCallback(this, item);

					if (item.isAsset()) { // Load as asset info
						AssetInfoTask assetTask = new AssetInfoTask(receiver);
						trackInfoLoadTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder joined to the item URI, for
							// example folder "audio" and URI "a.mp3" give "audio/a.mp3"; an empty
							// folder uses the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the request is dropped and the wait
							// dialog is removed on a later pass of the handler.
							trackInfoLoadTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else { // Load as file info
						FileInfoTask fileTask = new FileInfoTask(receiver);
						trackInfoLoadTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, the wait dialog is removed after this prepare call
				// returns.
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
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	//
	// Brings the cache states of the playlist items up to date with the files and the player
	//
	final class PlaylistLoadTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Must be set before execute; the background work reads the activity's fields through it.
		 */
		Radio97594 radio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// Reconciles each cache entry with its file and with the player, and reports whether
			// anything changed.
			Playlist playlist = radio.playlist;
			boolean cacheChanged = false;
			if (playlist != null && radio.audioCacheService != null) {
				boolean mediaAvailable = NetworkState.isCachingAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					// Is an item from this list currently playing?
					boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When this list is not playing, an empty item stands in, so no row counts as
					// the playing item.
					AudioItem playItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int count = radio.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem item = radio.playlist.getItem(position);
						if (item == null)
							continue;
						String streamUrl = item.uri;
						boolean isPlayItem = item.isSameTrack(playItem);

						if (radio.audioCacheService.isItemAvailable(streamUrl)) {
							// Make sure the file still exists
							CacheItem cacheItem = radio.audioCacheService.getItem(streamUrl);
							// A completed entry whose file is gone, or whose media is not
							// available, is marked incomplete. A DOWNLOADED entry becomes
							// completed when its file exists, and NONE otherwise.
							if (cacheItem.completed) {
								if (!(mediaAvailable && radio.cacheFileExists(cacheItem.fileName))) {
									radio.audioCacheService.setItemCompleted(streamUrl, false);
									cacheChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (mediaAvailable && radio.cacheFileExists(cacheItem.fileName)) {
									radio.audioCacheService.setItemCompleted(streamUrl, true);
								}
								else {
									radio.audioCacheService.setItemState(streamUrl, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded when the network allows it. Entries
							// still marked PLAYING or STREAMING that are not the item being played
							// are set to STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									radio.audioCacheService.requestDownload(item.uri);
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isPlayItem)) {
								radio.audioCacheService.setItemState(streamUrl, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}

						// The active track is playing, streaming or paused
						if (playlistPlaying && isPlayItem) {
							// The playing item is marked STREAMING or PLAYING, and PAUSED when
							// paused. A stopped item is skipped, so it does not count as a change.
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setItemState(
											streamUrl, CacheItem.CacheState.STREAMING);
								else
									radio.audioCacheService.setItemState(
											streamUrl, CacheItem.CacheState.PLAYING);
							} else {
								if (!radio.audioService.isPaused())
									continue;
								radio.audioCacheService.setItemState(streamUrl, CacheItem.CacheState.PAUSED);
							}
							cacheChanged = true;
						}
					}
				} else {
					// Without a service, only the file checks run.
					final int count = radio.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem item = radio.playlist.getItem(position);
						if (item == null)
							continue;
						String streamUrl = item.uri;
						if (radio.audioCacheService.isItemAvailable(streamUrl)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(streamUrl);
							if (cacheItem.completed) {
								if (mediaAvailable && radio.cacheFileExists(cacheItem.fileName))
									continue;
								radio.audioCacheService.setItemCompleted(streamUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (mediaAvailable && radio.cacheFileExists(cacheItem.fileName)) {
									radio.audioCacheService.setItemCompleted(streamUrl, true);
								} else {
									radio.audioCacheService.setItemState(streamUrl, CacheItem.CacheState.NONE);
								}
							}
							cacheChanged = true;
						}
					}
				}
			}
			// The boolean result is boxed for onPostExecute.
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object referenceFromDoInBackground) {
			Boolean cacheChanged = (Boolean)referenceFromDoInBackground;
			// Rows are redrawn only for a completed run that changed something.
			if (!isCancelled() && cacheChanged && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onRestart() { // This gets called with no onCreate
		super.onRestart();
		// Only expandable lists are refreshed. An EXPANDED status triggers expansion again, and
		// SAVED reloads a list up to 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97594_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is kept through a configuration change; onPause clears the
		// mark.
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it is showing.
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
		outState.putString("TrackInfoDescription" , trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	//
	// Connect to the audio service and register the receivers
	//
	@Override
	public void onStart() {
		super.onStart();
		// Reads the player type preference each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// The binding intent carries the START action and a player type, and onServiceConnected
		// finishes the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// A null field means the receiver is not registered; onStop unregisters each one and nulls
		// it again.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter =
					new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter =
					new IntentFilter("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}
		// The service may still be unbound here; onServiceConnected calls this again once it
		// arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio97594_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (preloadTask != null) {
			preloadTask.cancel(true);
			preloadTask = null;
		}
		// Unbinds whether the connection finished or is still pending.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// The updater stops here; updatePlaybackUi in onStart posts it again while playing.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		// onServiceConnected starts the blinking again for a paused service.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Both views are looked up again on next use; a null title view also makes
		// updatePlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressRunning, so a stale spinner is not replayed later.
		hideRefreshAction();
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int color, int contrastingColor) {
		// -1 means no swatch color; otherwise the controls bar takes it as its background.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(contrastingColor);
	}

	private void applyToolbarTheme(int color) {
		// With -1, the toolbar theme's text color is used; if the theme attribute is unset, the
		// previous themeColor is kept.
		if (color == -1) { // No color given, use the toolbar theme's color
			int colorThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemeId));
				themeColor = color;
			}
		} else {
			themeColor = color; // swatch
		}

		// The tint starts as the chosen color and is replaced by the theme's accent when a toolbar
		// theme is set.
		themeColorTint = themeColor;
		int colorThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorThemeId != 0) {
			themeColorTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorThemeId), themeColor);
		}
		// Icons are recolored with SRC_IN, so only their shape keeps the new color.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(themeColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(themeColor);
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//
	// Update the title, time and controls for the active track
	//
	void updatePlaybackUi() {
		// Does nothing unless the service plays this list.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is rewritten only when the title view was dropped, which playTrack and
				// onStop do.
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps a single update loop running when this is
					// called repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlVisibility(audioService.isPlaying());
		}
	}

	//
	// Show or hide the play or pause button
	//
	private void updateControlVisibility(boolean isPlaying) {
		// Play is shown and pause hidden unless this list is actively playing.
		if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null) {
				if (isPlaying)
					playButton.setVisibility(View.GONE);
				else
					playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null) {
				if (isPlaying)
					pauseButton.setVisibility(View.VISIBLE);
				else
					pauseButton.setVisibility(View.GONE);
			}
		} else {
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null link is never new. For example, with no recorded failure, any non-null link counts as
	 * new.
	 */
	private boolean isNewBadHtml(String newLink) {
		boolean isNew = false;
		if (newLink != null) {
			if (!newLink.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	//
	// Save the active playlist
	//
	private void savePlaylist() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.action.SAVE", null, this,
				Radio97594_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97594_playlist.json");
		// The playlist goes into the manager's shared slot before the service starts, since the
		// intent carries only the file name.
		Radio97594_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	//
	// Load the saved playlist
	//
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.action.LOAD", null, this,
				Radio97594_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97594_playlist.json");
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
		// expands the list on the latter.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	//
	// Expand the playlist using the remote data source
	//
	private void expandPlaylist() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97594_PlaylistManager.class);

		// The shared slot is seeded with a list built from the path and modes; the intent supplies
		// the resource array ids the manager needs to fill it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97594/radio_playlist_468639_504518_97594";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio97594_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97594_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97594_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97594_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97594_track_types);

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97594_playlist.json");

		// The manager saves the list after expanding, which is why the EXPANDED handler does not
		// save it again.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	//
	// Update the playlist view and start any pending auto play
	//
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		// The adapter is created once, and later lists replace the one it holds.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97594));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: start only when the service is stopped, or
			// paused on another list.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}
			else
				return;
			// Reached only after a request was consumed, so a pending auto play is used at most
			// once.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file shared by the mode settings, separate from the per-activity
		// preferences used for the scroll position.
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name wins; then the playlist's mode, then the service's, then SEQUENTIAL. A
		// stored name that matches no constant makes valueOf throw.
		if (stored != null)
			mode = Playlist.ShuffleMode.valueOf(stored);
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

	//
	// Scroll position
	//
	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With nothing stored, the list scrolls to the first row.
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as with an empty list, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state name and current index are stored alongside the
						// scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the replacement: true when the service has no list or holds
				// the same playlist as the old one.
				boolean isPlayingCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// getSharedPlaylist hands over the loaded list. A null result leaves the current
				// playlist in place.
				Playlist replacementPlaylist = Radio97594_PlaylistManager.getSharedPlaylist();
				if (replacementPlaylist != null) {
					playlist = replacementPlaylist;
					// The stored repeat and shuffle modes override whatever the loaded file
					// carried.
					playlist.repeatMode = repeatMode; // Keep the modes
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Saved back at once, so the stored file carries the modes just applied.
					savePlaylist();
					// A service that held the old list is moved onto the new instance.
					if (isPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A paused player on this list gets the blinking time label, as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start(); // Pause the blinker
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Same handover as for a loaded list, but without saving; the spinner is hidden
				// whether or not a list arrived.
				Playlist replacementPlaylist = Radio97594_PlaylistManager.getSharedPlaylist();
				if (replacementPlaylist != null) {
					playlist = replacementPlaylist;
					playlist.repeatMode = repeatMode; // Keep the modes
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything here.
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

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// Removing the action view brings back the plain refresh icon.
			refreshMenuItem.setActionView(null);
		}
		progressRunning = false;
	}

	private void showRefreshAction() {
		boolean active = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			active = false;
		}
		progressRunning = active; // Shown later in onCreateOptionsMenu when the item is not there yet
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
}
