/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by binding to AudioService and sending it play, pause,
 * stop, previous and next intents. Playback progress comes back as local broadcasts:
 * AudioServiceReceiver updates the title, elapsed time, seek bar and play/pause buttons, and
 * PlaylistManagerReceiver swaps in playlists that Radio97567_PlaylistManager has loaded or
 * expanded, then passes them on to the service. The playlist field, the bound audioService and the
 * shuffle and repeat modes stored in preferences are shared by all of these paths. onStart binds
 * the service and registers the receivers, and onStop unbinds and unregisters them, so broadcasts
 * reach the screen only between those two calls. Context-menu actions open a track info dialog,
 * share a track, manage downloads, or set a track as ringtone, notification or alarm sound after
 * permission checks.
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
 * The activity is also the click listener for the control buttons and the adapter's item-click and
 * context-menu listener. This is why refreshList passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Radio97567 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	@Override
	protected boolean isDetailActivity() { return false; }
	/**
	 * Turns AudioService broadcasts into UI updates. Any broadcast arriving while the service's
	 * playlist is not the same playlist as this screen's is dropped by the first check, so
	 * playback of another playlist never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to hold an exact PlaybackState constant name. A missing
				// or unknown state string throws here.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state) {
					// A new track is starting, so the seek bar and time go back to 0:00 and the
					// pause button shows. The blinker is stopped and the time is forced visible,
					// because a previous Paused state may have left the time hidden mid-blink.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// While paused, the blinker keeps toggling the elapsed-time view. Every other
					// state stops it and forces the view visible again.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						// onStop clears seekBar, so the view is looked up again here before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it holds real text. When it is unset or
						// still shows the no_track placeholder, it is left as it is.
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws all rows, so any per-row playing state shown by the
				// adapter follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches format the position with TimeFormatter for the time label. The
				// seek bar is moved only when it has been found.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String posStr = TimeFormatter.format(seekPosition);
					setTimeText(posStr);
				} else {
					int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					String posStr = TimeFormatter.format(seekPosition);
					setTimeText(posStr);
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A real text is replaced by
				// an empty title when the service is stopped and the title already shows something
				// other than no_track, which matches the Stopped case above.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Handles the answers from Radio97567_PlaylistManager to the LOAD, EXPAND and SAVE requests
	 * sent by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying ends up false when there is no service, or when the service holds a
				// different playlist. It stays true when the service has no playlist or the same
				// one. Only in the true case is the new playlist pushed into the service, so
				// playback of another station is left untouched.
				boolean wasPlaying = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					wasPlaying = false;
				}
				// The loaded playlist's stored modes are overwritten. Repeat is the stored
				// REPEAT_MODE (OFF if none), and shuffle is whatever getPlaybackMode returns.
				Playlist.RepeatMode repeatMode = getRepeatModeForBroadcast();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio97567_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setPlaylistFromService copies the service's current index and playback state
					// into the new playlist before the list is rebuilt around it.
					setPlaylistFromService(playlist);
					refreshList();
					// Only the LOADED path saves explicitly. The EXPAND request already asks the
					// manager to save after expanding, through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (wasPlaying) {
						// audioService is non-null here, because wasPlaying can only be true when
						// a service exists.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// A freshly loaded playlist does not pass through the Paused broadcast, so the
					// blink is restarted here when the service is paused on this playlist.
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that nothing is saved, the blinker is
				// not touched, and the refresh spinner is stopped afterwards.
				boolean wasPlaying = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					wasPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeForBroadcast();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio97567_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);
					refreshList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is stopped even when the manager delivered no playlist.
				stopRefreshProgress();
			} else if ("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. Of the statuses, only
					// ERROR_EXPANDING changes anything: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is saved in the
	 * instance state and compared with the no_track string to decide whether a stopped track's
	 * title gets blanked.
	 */
	private String statusText;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio97567_activity_title); }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected void onToolbarSwatchReady(int backColor, int titleColor) {
		// A backColor of -1 means no swatch colour, and the music controls keep their background.
		// The title colour is still passed on, and applyToolbarColor treats -1 as "use the theme's
		// toolbar text colour".
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}
	@Override
	protected void onUserLeaveHint() {}
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound and cacheService are set when cacheConnection connects. While cacheService is
	 * null, the download and delete actions fall back to starting AudioCacheService with intents.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown by dialog 2. They are filled by showTrackInfo or
	 * the TrackInfoCallback, and saved in onSaveInstanceState so an open dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information dialog 3 is fetching. A non-null value marks a lookup in
	 * progress, and onCreate uses it to set gettingTrackInfo after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the stream whose last info lookup returned nothing. isNewHtml compares against it, so
	 * dialog 3 shows empty info for that URI instead of querying again.
	 */
	volatile String lastBadHtml;
	/**
	 * Stays -1 until onCreate asks StationNames for the default, which is used as the station name
	 * in share text when no track text exists.
	 */
	int defaultTitleRes = -1;
	/**
	 * True when the track resources need expanding through the playlist manager. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int rotation = -1;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. When false, the item is removed there.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private CacheHandle cacheConnectionRef;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	// True while the elapsed time is blinked out.
	private boolean timeHidden = false;
	
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * statusText is updated even when the view is missing, so the title can be restored after
	 * recreation. The view is looked up lazily because onStop and playTrack set trackTitleView to
	 * null.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * The time view is looked up lazily, the same way as the title view. A missing view makes the
	 * call a no-op.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Selects position in the local playlist, hands the whole playlist to the service with
	 * autoplay off, and starts the service's play action with TRACK_INDEX. Nothing is sent when
	 * the adapter has no item at position or the service is not yet connected.
	 */
	private void playTrack(int position) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
			startService(intent);
			// syncPlaybackUi reads the title from the service only while trackTitleView is null,
			// so clearing it makes the next sync show the new track's text.
			trackTitleView = null;
			// When not yet bound, it binds with the same intent, and playlistConnection syncs the
			// UI once connected. When bound, the UI is synced straight away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}
	/**
	 * Receives the AudioService from the binder and reconciles playlists. If the service already
	 * plays the same playlist, its instance replaces the local one, keeping its index and state,
	 * and goes to the adapter. If the service has no playlist or an empty one, the local playlist
	 * is given to it. A different non-empty playlist in the service is left alone.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override 
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Radio97567 activity = Radio97567.this;
			activity.audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			syncPlaybackUi();
			
			// Reconnecting to a service that is paused on this playlist restarts the blink,
			// because no Paused broadcast arrives for the earlier pause.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}	
			if (activity.playlist != null && activity.audioService != null) {
				Playlist newPlaylist = activity.audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (activity.playlist.isSamePlaylist(newPlaylist)) {
						activity.playlist = newPlaylist;
						activity.audioService.playerType = 3;
						activity.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.playerType = 3;
					activity.audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over the generic autoplay of track
				// 0. Both flags are cleared so playback is started only once. As in refreshList,
				// it starts only when the service is stopped, or paused on another playlist.
				boolean canStart = activity.audioService.isStopped() ||
						(activity.audioService.isPaused() && !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
				if (activity.autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(activity.autoPlayTrack);
					}
					activity.autoPlayTrack = -1;
					activity.autoPlayPending = false;
				} else if (activity.autoPlayPending) {
					if (canStart) {
						playTrack(0);
					}
					activity.autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared here. audioService itself is cleared only in
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, points the cache service at audio_cache.dat and merges this screen's
	 * Radio97567_cache.dat into it, which the service then deletes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override 
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setActiveCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio97567_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// cacheConnectionRef is cleared together with the bound flag.
			cacheBound = false;
			cacheConnectionRef = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, and timeHidden records
	 * which one is showing. Code that stops the blinker forces the view back to VISIBLE, because
	 * it may stop mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeHidden) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service position and re-posts itself after 1000 ms only while the service is
	 * playing, so the chain ends by itself after pause or stop. A position of -1 shows 0:00.
	 * syncPlaybackUi starts the chain, and onStop removes it from the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// With a seek bar, the runnable posts through the seek bar; without one, it posts
				// through the time view. Both paths update the time text the same way.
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
						seekBar.postDelayed(Radio97567.this.progressUpdater, 1000L);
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
					timeCurrentView.postDelayed(Radio97567.this.progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * The shared preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which stores the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Shuffle mode used when building or reloading the playlist; the stored PLAYLIST_MODE comes
	 * first.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws when the stored name is not a ShuffleMode constant.
		Playlist.ShuffleMode result = (storedMode != null)? Playlist.ShuffleMode.valueOf(storedMode) : null;
		// With no stored mode, the current playlist's mode is used, then the service's mode, then
		// SEQUENTIAL. Example: a first launch before any load, with no service, gives SEQUENTIAL.
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * Repeat mode applied to playlists delivered by the manager; the stored REPEAT_MODE, else OFF.
	 */
	private Playlist.RepeatMode getRepeatModeForBroadcast() {
		String storedMode = getPrefs().getString("REPEAT_MODE", null);
		return (storedMode != null)? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}
	/**
	 * Scrolls to the first fully visible row that saveListState stored, or to the top when nothing
	 * is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible, and 0 is stored instead.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					edit.commit();
				}
			}
		}
	}
	/**
	 * Compares with isSamePlaylist rather than by identity, so a reloaded copy of the same
	 * playlist still counts as the one playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	/**
	 * Before API 23 (M) there is no runtime write-settings check, and the method reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Only a telephony manager reporting PHONE_TYPE_NONE counts as no telephony. A null manager is
	 * treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}
	/**
	 * The pending sound request code (1 ringtone, 2 notification, 3 alarm, as switched on in
	 * setSoundWithPermission) and its playlist position. They are kept across the settings screen
	 * and the runtime permission dialog, and -1 means none is pending.
	 */
	private int permissionRequest = -1;
	private int permissionItem = -1;
	
	/**
	 * Records the request, then offers to open the system write-settings screen for this package
	 * with request code 50. onActivityResult uses that code to resume. Declining or cancelling the
	 * dialog clears the pending request.
	 */
	private void requestSettingsPermission(final int request, final int position) {
		permissionRequest = request;
		permissionItem = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequest = -1;
					permissionItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				permissionRequest = -1;
				permissionItem = -1;
			}
		};
		String promptText = getString(R.string.write_settings_permission_request);
		showPermissionDialog(promptText, listener, cancelListener);
	}
	/**
	 * Both buttons share one click listener, which tells them apart through the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * Pulls the service's state into the controls, but only when the service plays this playlist.
	 * When playing, any earlier progressUpdater post is removed before a new one is queued, so
	 * only one one-second polling chain runs.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String posStr = "0:00";
				if (position == -1) {
					posStr = "0:00";
				} else {
					posStr = TimeFormatter.format(position);
				}
				setTimeText(posStr);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * Applies the mode to the service and the local playlist, and stores it as REPEAT_MODE.
	 * getRepeatModeForBroadcast reads that value back when the manager delivers a playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (statusString != null && statusString.length() > 0) {
			showToast(statusString);
		}
	}
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	/**
	 * A color of -1 means the theme's toolbar text colour. If the theme has no toolbar_theme,
	 * toolbarTextColor keeps its previous value. The accent colour is derived from the theme with
	 * the text colour as fallback, and the controls below are tinted with the text colour.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}
		
		toolbarAccentColor = toolbarTextColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), toolbarTextColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(toolbarTextColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(toolbarTextColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The playlist reaches the manager through the static setLoadedPlaylist slot, and the SAVE
	 * intent carries only the JSON file name. The manager's PLAYLIST_SAVED answer changes nothing
	 * in the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.action.SAVE", null, this, Radio97567_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97567_playlist.json");
		Radio97567_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be different
	 * objects. It then stores PLAYLIST_MODE, which getPlaybackMode reads first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusString) {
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
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (statusString != null && statusString.length() > 0) {
			showToast(statusString);
		}
	}
	/**
	 * Before the service gets newPlaylist, carries over what the service is playing. A different
	 * playlist in the service makes the method return early, leaving the service untouched. When
	 * the service's playlist is the local playlist, only the playback state is copied. With no
	 * service playlist, newPlaylist is set directly.
	 */
	private void setPlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is used when its item still matches the
					// service's current item. Otherwise the current item is looked up in
					// newPlaylist by item, then by URI. Example: the service index is 4 but that
					// item no longer matches, and the current item is found at 2, so newPlaylist
					// gets index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// A -1 or out-of-range index keeps newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Resolves the name through cacheService.getItemPath and checks the file on disk. The result
	 * is false with no cache service or an empty path.
	 */
	private boolean hasCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}
	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only when it was asked for and the service plays this playlist. Play and
		// pause are exclusive: one of them is always GONE.
		showPause = (showPause && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private boolean isNewHtml(String html) {
		// False for null and for the URI whose last lookup failed, so dialog 3 skips a repeat
		// query for that stream.
		return html != null && !html.equals(lastBadHtml);
	}
	private void showToast(String statusString) {
		if (statusString != null && statusString.length() > 0) {
			// One Toast instance is reused, and each call resets its text before showing it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusString);
				toast.show();
			}
		}
	}
	/**
	 * Asks the manager to load the saved JSON playlist, accepting it only within maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms (24 × 60
	 * × 60 × 1000, one day) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.action.LOAD", null, this, Radio97567_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97567_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Puts the spinner into the refresh action view. Before the menu exists there is no
	 * refreshItem, so progressWhenReady defers the spinner to onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean waitForReady = false;
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
		} else {
			waitForReady = true;
		}
		progressWhenReady = waitForReady;
	}
	private void expandPlaylist() {
		// Seeds the manager with an expander playlist built without tracks, then sends EXPAND with
		// the resource ids of the file, title, description and type arrays. The manager saves
		// after expanding and answers PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97567_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97567/radio_playlist_468639_504518_97567";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		// Repeat starts as OFF here, but the PLAYLIST_EXPANDED handler overwrites it with the
		// stored REPEAT_MODE.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio97567_PlaylistManager.setLoadedPlaylist(expander.build());
		
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97567_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97567_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97567_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97567_track_types);
		
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97567_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}
	private void stopRefreshProgress() {
		MenuItem refreshItem = this.refreshItem;
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}
	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
	 * scroll position. With a connected service it performs a pending autoplay: the launch track
	 * first, otherwise track 0. Playback starts only if the service is stopped, or paused on
	 * another playlist. With no autoplay request it returns early.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97567));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Without a service the autoplay flags stay set, and playlistConnection consumes them once
		// connected. Whichever path first has both a playlist and a service starts the playback.
		if (playlist != null && audioService != null) {
			boolean autoPlay = false;
			if (autoPlayTrack >= 0) {
				autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !autoPlay)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is cleared even when the service was busy, so a launch track is
				// tried only once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !autoPlay)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	/**
	 * autoPlayPending is true for fresh launches not opened from a notification. autoPlayTrack
	 * holds the AutoPlayTrack extra of a fresh launch, and -1 means none.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(position)) {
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
	/**
	 * Clears the lookup state, then on the main handler closes progress dialog 3, fills the track
	 * info fields and opens dialog 2. Null or empty info shows only the item title. Otherwise the
	 * title becomes the item title, two line separators, then the song title when one exists.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		final AudioItem item_f = item;
		if (handler != null) {
			final TrackInfo2 info_f = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					if (info_f == null || info_f == TrackInfo2.empty()) {
						trackInfoTitle = item_f.title;
					} else {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = (info_f.getSongTitle().length() > 0)? (item_f.title + nl + nl + info_f.getSongTitle()) : item_f.title;
						// Stream statistics: online or offline status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						shoutcast = (getString(info_f.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl
								+ (getString(R.string.metadata_current_listeners, info_f.currentListeners, info_f.uniqueListeners) + nl)
								+ (getString(R.string.metadata_peak_listeners, info_f.peakListeners) + nl)
								+ (getString(R.string.metadata_max_listeners, info_f.maxListeners) + nl)
								+ (getString(R.string.metadata_bitrate, info_f.bitrate));
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item_f.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item_f.uri);
				}	
			});
		}
	}
	/**
	 * Needs WRITE_EXTERNAL_STORAGE. When it is missing, either a rationale dialog is shown, whose
	 * positive button requests the permission with permissionRequest as the request code, or the
	 * permission is requested directly. onRequestPermissionsResult finishes the job. When it is
	 * granted, the sound is set at once and the pending request is cleared.
	 */
	private void setSoundWithPermission(int request, int position) {
		permissionRequest = request;
		final int item = permissionItem = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio97567.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequest = -1;
							permissionItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						permissionRequest = -1;
						permissionItem = -1;
					}
				};
				String promptText = getString(R.string.file_save_permission_request);
				showPermissionDialog(promptText, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		} else {
			switch (request) {
			case 1:
				setSoundFromItem(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundFromItem(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequest = -1;
			permissionItem = -1;
		}
	}
	/**
	 * Throws for any type other than ringtone, notification or alarm. Callers pass only those
	 * three.
	 */
	private String getSoundTypeName(int type) {
		int res = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}
	/**
	 * Checks in this order: mounted external storage, a playlist, a valid item, not a live stream,
	 * and telephony for ringtones. Each failure shows a toast and stops. The item, the playlist
	 * folder and the type then go to SetRingtoneService.
	 */
	private void setSoundFromItem(int position, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		final Playlist playlist = this.playlist;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio97567_activity_title);
		
		// The music_controls ViewStub is replaced by radio_controls. setInflatedId(View.NO_ID)
		// leaves the inflated root with its own id instead of the stub's.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTitleRes == -1) {
			defaultTitleRes = StationNames.getDefaultId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the track info texts, the dialog flags, the title and the menu flags after
		// recreation. A pending lookup or an open dialog sets gettingTrackInfo.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so recreation does not
			// replay the launch track.
			autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		
		// When the manager is idle, an expandable playlist is loaded from the saved JSON.
		// Otherwise the playlist is built directly from the four resource arrays and shown. When
		// the manager is busy, its result arrives later through PlaylistManagerReceiver.
		if (!Radio97567_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean wasExpandable;
			wasExpandable = Playlist.isExpandable(this, R.array.Radio97567_track_types, R.array.Radio97567_track_files);
			
			playlistExpandable = wasExpandable;
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload right away when track info is being shown or fetched.
				loadPlaylist(((showingTrackInfo || 
						gettingTrackInfo)? 0L : 86400000L));
			} else {
				
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97567/radio_playlist_468639_504518_97567";
				expander = expander.addTracks(this, R.array.Radio97567_track_files, R.array.Radio97567_track_titles, R.array.Radio97567_track_descriptions, R.array.Radio97567_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				refreshList();
			}
		} else {
			// After recreation these flags come from the bundle. They are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97567_track_types, R.array.Radio97567_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner reflects an expansion that was already running before this activity was
			// created.
			if (Radio97567_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Applies the theme's toolbar text colour until onToolbarSwatchReady provides a swatch.
		applyToolbarColor(-1);
	}
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and PLAYER_TYPE 3. playlistConnection then reconciles
		// playlists and performs any pending autoplay.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
				
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The null checks keep each receiver registered once. onStop unregisters them and nulls
		// them, so the next onStart registers fresh ones.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();	
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97567.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();	
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls when the service is already connected. Before connection, this
		// does nothing.
		syncPlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the list position and player state when leaving the foreground, and resets
		// retainedInstance.
		saveListState();
		retainedInstance = false;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio97567_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind is complete or in progress, matching the flags set in onStart and
		// playTrack.
		if (serviceBound || serviceBinding) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		// The view references are dropped so that they are looked up again after restart, and the
		// progress chain posted on the time view is removed.
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopRefreshProgress();
	}
	@Override
	public void onDestroy() {
		// Cancels any running info lookup and stops the blinker before the activity goes away. The
		// service reference is cleared here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AudioItem pendingItem = this.pendingItem;
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last saved trackInfoScrollY is not written again.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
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
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, re-checks the manager's stored status. EXPANDED triggers
		// another expansion, and SAVED reloads a copy up to a day old. Any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97567_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is retained across a configuration change, and cleared again in
		// onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestSettingsPermission. When writing is now allowed and a request is pending, the
		// flow continues with the storage permission check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && permissionItem != -1) {
					setSoundWithPermission(permissionRequest, permissionItem);
				}
			} else {
				permissionRequest = -1;
				permissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound requests. A grant sets the sound for the stored position. The
		// pending request is cleared for every code, whether granted or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(permissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundFromItem(permissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequest = -1;
		permissionItem = -1;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created with the activity on the main thread. Lookup callbacks post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running lookup and drops its
					// item, so the callback no longer finds a pending item. The dialog is removed
					// here only when a task existed.
					TrackInfoTask task = trackInfoTask;
					if (task != null) {
						task.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			View view = trackInfoView;
			// Each optional section (artist, album, year, stream statistics, description) is
			// hidden together with its heading and rule when its text is empty. A missing title
			// falls back to track_has_no_title.
			if (showingTrackInfo && view != null) {
				TextView textView = null;
				textView = (TextView) view.findViewById(R.id.title_text);
				if (textView != null) {
					String text;
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						text = getString(R.string.track_has_no_title);
					} else {
						text = trackInfoTitle;
					}
					textView.setText(text);
				}
				View heading = null;
				View line = null;
				heading = view.findViewById(R.id.artist_heading);
				line = view.findViewById(R.id.artist_line);
				textView = (TextView) view.findViewById(R.id.artist_text);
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
				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				textView = (TextView) view.findViewById(R.id.album_text);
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
				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				textView = (TextView) view.findViewById(R.id.year_text);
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

				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				textView = (TextView) view.findViewById(R.id.shoutcast_text);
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
				
				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				textView = (TextView) view.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out. Only
							// the description branch restores the saved offset.
							scrollView.post(new Runnable() {
								@Override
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
		}
		case 3: {
			// Starts the lookup for the pending item. A live stream uses StreamInfoTask, unless
			// its URI is the last one that failed. An asset uses AssetInfoTask, and any other item
			// uses FileInfoTask. With no pending item, the dialog is removed by a post.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
							@Override
							public void onResolved(TrackInfo2 trackInfo) {
								onStreamInfo(trackInfo);
							}

							@Override
							public void onError(String url, int code) {
								// A failed lookup is the null result.
								onStreamInfo(null);
							}

							public void onStreamInfo(TrackInfo2 trackInfo) {
								if (trackInfo == null) {
									// A failed stream lookup records the URI in lastBadHtml before
									// showing the item with empty info.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, trackInfo);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// Tags that could not be read (null) are blank.
							final String title = info != null ? info.title : "";
							final String album = info != null ? info.album : "";
							final String artist = info != null ? info.artist : "";
							final String year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// An empty tag title falls back to the item's own title.
										// The description always comes from the item.
										trackInfoTitle = (title != null && title.length() > 0)? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}	
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Asset paths are prefixed with the playlist folder when it is set.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String assetPath = item.uri;
							final String audioFolder = (playlist != null)? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetPath = audioFolder + "/" + assetPath;
							}
							// When openFd throws IOException, the lookup is abandoned and the item
							// is shown with empty info instead.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play sends the playlist's current index, or 0 when there is no playlist. Pause and
			// stop simply forward to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this playlist. Otherwise they
				// only move the local selection and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					Playlist playlist = this.playlist;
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
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					Playlist playlist = this.playlist;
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
			} else if (id == R.id.indicator_shuffle) {
				// Toggles shuffle based on getPlaybackMode, so the stored preference wins over the
				// playlist's own field.
				Playlist.ShuffleMode playlistMode = getPlaybackMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. The
				// current value is read from the playlist, or OFF when there is none.
				Playlist.RepeatMode repeatMode = (playlist != null)? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int errorRes;
		// The item id is the row position set in onCreateItemContextMenu. An id of -1 is passed to
		// the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// Sound actions check write-settings access first, then the storage
					// permission, through setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4: {
				Intent msg = null;
				if (shareAllowed) {
					String shareText = null;
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							shareText = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns an empty string when the item has
							// neither title nor URI. The share then names the default station
							// instead.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
							}
							msg = new Intent(Intent.ACTION_SEND);	
							msg.setType("text/plain");
							msg.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							errorRes = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
						}
					} else {
						errorRes = R.string.error_no_playlist;
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
					if (msg != null) {
						startActivity(msg);
					}
				}
				break;
			}
			case 6: { // Track info
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: { // Play after download
				final Playlist playlist = this.playlist;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so the
						// play intent and the load intent do not replace earlier PendingIntents
						// with matching intents.
						final int requestCode = IdGenerator.next();
						final String title = audioItem.title;
						Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
						intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97567_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio97567_PlaylistManager.createLoadIntent(this, "Radio97567_playlist.json");
						// The service gets a PendingIntent that reloads this screen's saved
						// playlist, alongside the playlist id and the manager's action prefix.
						intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
						// Downloads go through the bound cache service when there is one,
						// otherwise through a DOWNLOAD intent that carries the play PendingIntent
						// for autoplay.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: { // Download
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: { // Cancel download or queued download
				Playlist playlist = this.playlist;
				AudioCacheService cache = this.cacheService;
				if (playlist != null && cache != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cache.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: { // Pause
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only when this row is the current track of the playlist
					// the service is playing.
					boolean playingThisTrack = (playingPlaylist && playlist.isCurrentIndex(position));
					if (playingThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: { // Stop
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = (playingPlaylist && playlist.isCurrentIndex(position));
					if (playingThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Resets the stored progress of the row to 0. If the row is the playing track, the
				// service's playback is reset too. The list is redrawn only when something was
				// reset.
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = (playingPlaylist && playlist.isCurrentIndex(position));
					boolean notify = false;
					if (playingThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						notify = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: { // Delete download
				Playlist playlist = this.playlist;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting falls back to a DELETE intent to AudioCacheService when the
						// cache service is not bound.
						if (cacheService == null) {
							Intent intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always shown as an action with its icon. The refresh item is kept only
		// when needRefreshAction is set, and refreshItem is captured so a deferred spinner can
		// start.
		if (shareAsAction) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only items that set handled return true here. The shuffle items fall through to the
		// superclass after changing the mode.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share: {
			String shareText = "";
			// While the service has a track, the share text is "listening to" its now-playing text
			// plus a shareable URI. Otherwise it is built from the playlist's current item, and
			// the default station name is used as a last resort.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
					shareText += (shareText.length() > 0)? (" " + nowPlayingItem.uri) : nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				shareText = buildNowPlayingText(audioItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
			}

			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.setType("text/plain");
			msg.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(msg);
			handled = true;
			break;
			}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)", followed by the URI
	 * when the item has a link. Without a title the URI alone is used. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// Example without an album: artist "B" and year "1999" give "Song (B, 1999)".
					// Only the first present field is written without a leading comma.
					String metaData = title + " (";
					if (hasAlbum) {
						metaData += album;
						if (hasArtist) {
							metaData += ", " + artist;
						}
						if (hasYear) {
							metaData += ", " + year;
						}
					} else if (hasArtist) {
						metaData += artist;
						if (hasYear) {
							metaData += ", " + year;
						}
					} else if (hasYear) {
						metaData += year;
					}
					metaData += ")";
					nowPlayingText = metaData;
				} else {
					nowPlayingText = title;
				}

				if (audioItem.hasShareableUri()) {
					nowPlayingText = (nowPlayingText.length() > 0)? (nowPlayingText + " " + audioItem.uri) : audioItem.uri;
				}
			} else {
				// Without a title, the URI alone becomes the text, and hasShareableUri is not
				// checked.
				final String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		if (nowPlayingText.length() > 0) {
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		}
		return nowPlayingText;
	}
	
	/**
	 * A background pass that reconciles each playlist item's cache record with the files on disk
	 * and with the service's playback. It returns whether anything changed, so that onPostExecute
	 * redraws the list. activity is used without a null check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97567 activity;
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean downloadsEnabled = NetworkState.isCachingAllowed();
				boolean downloadingEnabled = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so no row matches it.
					AudioItem currentItem = playingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String localFilepath = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							CacheItem cacheItem = activity.cacheService.isItemAvailable(localFilepath)? activity.cacheService.getItem(localFilepath) : null;
							if (cacheItem != null) {
								if (cacheItem.completed) {
									// A completed record whose file is missing, or whose caching
									// is disallowed, is marked incomplete.
									boolean hasFile = (downloadsEnabled && activity.hasCachedFile(cacheItem.fileName));
									if (!hasFile) {
										activity.cacheService.setItemCompleted(localFilepath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = (downloadsEnabled && activity.hasCachedFile(cacheItem.fileName));
									if (hasFile) {
										activity.cacheService.setItemCompleted(localFilepath, true);
									} else {
										activity.cacheService.setItemState(localFilepath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items are requested again when downloading is allowed,
								// skipping live streams and items that cannot be downloaded.
								if (downloadingEnabled && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.requestDownload(item.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !isCurrentItem) {
										activity.cacheService.setItemState(localFilepath, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingThisPlaylist) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setItemState(localFilepath, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setItemState(localFilepath, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemState(localFilepath, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// With no service connected, only the file checks run, and playback states are
					// left as they are.
					for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String localFilepath = item.uri;
							CacheItem cacheItem = activity.cacheService.isItemAvailable(localFilepath)? activity.cacheService.getItem(localFilepath) : null;
							if (cacheItem != null) {
								if (cacheItem.completed) {
									boolean hasFile = (downloadsEnabled && activity.hasCachedFile(cacheItem.fileName));
									if (!hasFile) {
										activity.cacheService.setItemCompleted(localFilepath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = (downloadsEnabled && activity.hasCachedFile(cacheItem.fileName));
									if (hasFile) {
										activity.cacheService.setItemCompleted(localFilepath, true);
									} else {
										activity.cacheService.setItemState(localFilepath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			// A cancelled task never redraws. Otherwise rows are redrawn only when some record
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {}
	}
}
