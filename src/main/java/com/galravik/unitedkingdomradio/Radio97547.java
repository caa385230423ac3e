/*
 * Shows one radio playlist with play, pause and stop controls and drives playback through a bound
 * AudioService. The service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR
 * broadcasts update the title, time, seek bar and buttons. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by Radio97547_PlaylistManager,
 * whose broadcasts swap the result in and give it to the service when the service has no playlist
 * or the same one. onStart binds the service and registers three local receivers, and onStop
 * saves, unbinds and unregisters them again. Shuffle and repeat modes live in shared preferences
 * and are reapplied to each loaded playlist.
 */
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
 * The activity is its own button click, row click and row context menu listener, so onClick,
 * onItemClick and onCreateItemContextMenu below receive those events directly.
 */
public class Radio97547 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog. The wait dialog starts the info lookup in
	 * onPrepareDialog, and showTrackInfo later replaces it with the info dialog.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int WAIT_FOR_TRACK_INFO_DIALOG = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group id and reads the item id
	 * as the playlist row index. Ids 1 to 3 have the same values as the WRITE_PERMISSION_REQUEST
	 * codes, so one value can pass through requestSettingsPermission, onActivityResult and
	 * checkPermissionAndSetSound as both menu type and request code.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_ITEM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_REMOVE_DOWNLOADED_ITEM = 19;

	/**
	 * Request codes for the storage permission prompt. onRequestPermissionsResult maps 1, 2 and 3
	 * to the RingtoneManager types for ringtone, notification and alarm, which are 1, 2 and 4.
	 */
	private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen. When that screen returns,
	 * onActivityResult resumes the pending sound request if the permission is now granted.
	 */
	private static final int REQUEST_SETTINGS_FOR_RINGTONE_PERMISSION = 50;

	private static boolean defaultEnabled = true;
	/**
	 * A single checker shared by every instance. isParentReachable asks it with the fixed key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text given to setTitleText. It is saved in onSaveInstanceState and restored in
	 * onCreate. The Stopped case and the now-playing text case compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * Pending sound request across the permission prompts. permissionRequestCode holds the context
	 * menu type (1 to 3), and pendingSoundType holds the playlist row index. A value of -1 in
	 * either means nothing is pending. Both are reset when the request completes, is denied or is
	 * dismissed.
	 */
	private int permissionRequestCode = -1;
	private int pendingSoundType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, which changes its text and shows it again instead of
	 * making a new toast each time.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * applyToolbarColors recomputes themeColor, which tints the play, pause and stop icons and the
	 * title and time text. tintColor is derived from it.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * Control views are looked up lazily by the setters. onStop nulls titleView and seekBar, so
	 * the next use finds them again in the current layout.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeView;

	/**
	 * bindPending marks a bindService call that has been made but has not yet connected. It stops
	 * onStart from binding twice, and it makes onStop unbind a binding that is still in flight.
	 */
	private boolean serviceBound = false;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. The controls check it
	 * for null because they can be used before the connection arrives.
	 */
	private AudioService audioService;
	private boolean bindPending = false;

	/**
	 * These flags gate both the context menu entries and their handlers, so a disabled entry is
	 * ignored even if its group id arrives. By default share is enabled and the three sound
	 * entries are not.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered with
	 * broadcastManager. onStart and onStop use that to avoid registering or unregistering twice.
	 */
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Cache service state. cacheService is set when cacheConnection connects, and it is read by
	 * CacheSyncTask and the download menu entries. Most of those entries fall back to startService
	 * intents when it is null.
	 */
	private CacheHandle cacheHandle;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;

	/**
	 * True when the track arrays must be expanded by the playlist manager. It is saved across
	 * restarts, and it decides whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown here. onServiceConnected replaces it with the service's own instance when
	 * both are the same playlist, so cursor and mode changes then act on one shared object.
	 */
	private Playlist playlist;
	/**
	 * Pending autoplay from a fresh launch. autoPlayTrack is the AutoPlayTrack extra or -1, and
	 * autoPlayPending asks for track 0. Both are consumed once, by refreshPlaylistView or
	 * onServiceConnected, whichever first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * The refresh menu item. It is null until the menu is built, and stays null when the menu has
	 * no refresh entry. While it is null, showRefreshProgress only records progressPending.
	 */
	private MenuItem refreshItem;

	/**
	 * needRefresh keeps the refresh entry in the options menu. progressPending asks
	 * onCreateOptionsMenu to show the spinner once the item exists. Both survive restarts through
	 * the saved state.
	 */
	private boolean needRefresh;
	private boolean progressPending;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Visibility the next blink applies to the time view. Each run of blinkTimeView flips it.
	 */
	private boolean blinkOn = false;

	/**
	 * Holds the id from StationNames.getDefaultId. It is passed to StationNames.getName when share
	 * text needs the station name.
	 */
	int accentColor = -1;
	/**
	 * Track info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so an
	 * open dialog, its texts and its scroll offset survive a restart.
	 */
	private View infoView;
	boolean showingTrackInfo;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	/**
	 * pendingItem is the item whose info is being fetched, and infoTask is the running lookup.
	 * Both are cleared when the lookup ends, fails or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream whose status page lookup failed. It is written from the lookup's
	 * error callback, and a request for the same URL skips the network lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity and used to post dialog changes from lookup callbacks and error
	 * paths.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Updates the controls from AudioService broadcasts. While the service plays some other
	 * playlist, every one of these broadcasts is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			// The state extra holds an AudioService.PlaybackState name. valueOf throws if the
			// extra is missing or holds an unknown name.
			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = broadcast.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				broadcast.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the buttons in their playing form and resets the progress to
					// 0:00, so the previous track's time does not linger while the new one loads.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Pause keeps the last time and starts it blinking. The other states stop the
					// blinker and force the time visible, because the last blink may have left it
					// invisible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);

						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						break;

					// onStop nulls seekBar, so it is looked up again before it is reset to 0.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// Clears the title unless it already shows no_track. A stopped player
						// therefore shows either nothing or the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows, so each row's look follows the new player
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches read and format the same position. The only difference is whether
				// a seek bar exists to move.
				int position;
				if (seekBar != null)
				{
					position = broadcast.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = broadcast.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text becomes no_track. Any other text that arrives while the
				// service is stopped is blanked unless no_track is already shown, the same rule as
				// the Stopped case.
				String title = broadcast.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTitleText(title);
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title until the next state or text broadcast
				// overwrites it.
				String message = broadcast.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTitleText(message);
				}
			}
			return;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();

			if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
			{
			}

			return;
		}
	}

	/**
	 * Reacts to the playlist manager. A loaded or expanded playlist replaces the shown one, a
	 * failed load starts an expansion, and an expansion error only hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();

			if ("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced. It compares the service's playlist with
				// the one shown before this load.
				boolean shouldPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Every load takes the stored repeat mode (OFF when none is stored) and reapplies
				// the shuffle mode, whatever the stored playlist held.
				SharedPreferences prefs = getAppPreferences();
				String storedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// getCurrentPlaylist is static state shared with the manager. When it is null, the
				// shown playlist stays as it is.
				Playlist loaded = Radio97547_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffle;
					// mergeServiceState runs before the list is redrawn, so the playing track's
					// row is already current. savePlaylist then writes the list back and makes
					// this instance the manager's current playlist.
					mergeServiceState(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the saved playlist was not loaded, expandPlaylist builds it again from the
				// resource arrays and shows the spinner.
				expandPlaylist();
			}
			else if ("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that it neither saves here, because
				// expandPlaylist already asked the manager to save after expanding, nor updates
				// the controls. It also ends the refresh spinner.
				boolean shouldPlay =  audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				SharedPreferences prefs = getAppPreferences();
				String storedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
				Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Radio97547_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffle;
					mergeServiceState(playlist);
					refreshPlaylistView();
					if (shouldPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus. Only ERROR_EXPANDING changes anything
				// here: it hides the spinner that expandPlaylist showed.
				String error = broadcast.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on storage and
	 * with the player, in the background. The list is redrawn when any record changed. It reads
	 * the owner's fields directly, so owner must be set before execute. The loops stop early once
	 * the task is cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio97547 owner;

		@Override
		protected final Object doInBackground(Object[] paramsObj)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// Both network flags are read once per run. While caching is not allowed, every
				// file check counts as missing.
				boolean cache_available = NetworkState.isCachingAllowed();
				boolean online = NetworkState.isDownloadAllowed();

				if (owner.audioService != null)
				{
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another playlist plays, AudioItem.empty() is used as the playing item,
					// so no row of this playlist matches it.
					AudioItem playingItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);
							if (owner.cacheService.isItemAvailable(itemUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								// A completed item whose file is gone is marked not completed so
								// it can be fetched again. A DOWNLOADED item becomes completed
								// when its file exists and goes back to NONE otherwise.
								if (cacheItem.completed)
								{
									boolean fileExists = false;
									if (cache_available)
									{
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}
									if (!fileExists)
									{
										// File is unmounted or not detected, requeue it
										owner.cacheService.setItemCompleted(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (cache_available)
									{
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}
									if (fileExists)
									{
										owner.cacheService.setItemCompleted(itemUri, true);
									}
									else
									{
										owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued downloadable items that are not live streams are
								// requested only while downloads are allowed. A PLAYING or
								// STREAMING mark on any item other than the one this playlist is
								// playing becomes STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (online && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.requestDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playingThisPlaylist || !isPlayingItem)
									{
										owner.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing item's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused. In any other player state the
							// record is left alone and the loop moves to the next item.
							if (playingThisPlaylist && isPlayingItem)
							{
								CacheItem.CacheState cacheState;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (owner.audioService.isPaused())
								{
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								owner.cacheService.setItemState(itemUri, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a connected player only the file checks run. The player-derived
					// states of the records are left untouched.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.uri;
							if (owner.cacheService.isItemAvailable(itemUri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								if (cacheItem.completed)
								{
									boolean fileExists = false;
									if (cache_available)
									{
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}
									if (!fileExists)
									{
										// File is unmounted or not detected, requeue it
										owner.cacheService.setItemCompleted(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if (cache_available)
									{
										fileExists = owner.cachedFileExists(cacheItem.fileName);
									}
									if (fileExists)
									{
										owner.cacheService.setItemCompleted(itemUri, true);
									}
									else
									{
										owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService cache = owner.cacheService;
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
			// The rows are redrawn only after a run that was not cancelled and changed at least
			// one record.
			boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled() && changed && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reads the position from the service, shows it, and posts itself again one second later while
	 * the service is playing, so the chain ends by itself after a pause or stop. A position of -1
	 * shows 0:00. It posts through the seek bar when one exists and through the time view
	 * otherwise.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int position;
				if (seekBar != null)
				{
					position = audioService.getPosition();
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
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each run flips the time view between visible and invisible. blinker calls it between start
	 * and stop.
	 */
	private final Runnable blinkTimeView = new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	};

	/**
	 * Started when this playlist is paused, from the receiver, the service connection or a
	 * playlist load. Stopped on the other states and in onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(blinkTimeView);

	/**
	 * On connect, takes the service from the binder's reference and refreshes the controls. It
	 * then reconciles playlists: a non-empty service playlist that is the same as this one
	 * replaces it, so both share one instance. An empty or missing service playlist receives this
	 * one. A different non-empty playlist is left playing.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist previous = audioService.getPlaylist();
				if (previous != null &&  previous.size() != 0)
				{
					if (playlist.isSamePlaylist(previous))
					{
						playlist = previous;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(previous);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Pending autoplay runs here because playTrack needs audioService. An explicit
				// track takes priority over track 0, and both flags are cleared so it fires only
				// once. As in the list refresh, it plays only if the service is stopped, or is
				// paused on a different playlist.
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !alreadyPlaying))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !alreadyPlaying))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only serviceBound changes here. audioService and bindPending keep their values.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects audio_cache.dat as the active cache and calls mergeAndDeleteCache with
	 * this screen's Radio97547_cache.dat.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setActiveCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio97547_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Dispatches the control buttons. Play gives this playlist to the service and starts it at the
	 * playlist's current index. Next and prev go through the service only while it plays this
	 * playlist; otherwise they only move the playlist's cursor and redraw. Shuffle toggles between
	 * two modes, and repeat cycles through three.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the track index sent is 0.
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					start.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", track);
					start.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
					startService(start);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			}
			else if (id == R.id.next)
			{
				// Uses isPlayingThisPlaylist, which already checks audioService for null, so the
				// service actions below are only built with a connected service.
				if (isPlayingThisPlaylist())
				{
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prev);

				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a tap always lands on SEQUENTIAL
				// or SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A null playlist counts as OFF, so the first tap selects ONE_TRACK. The cycle is
				// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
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
		return;
	}

	/**
	 * Negative indexes are ignored. Any other row starts playing at once through playTrack.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		if (itemIndex < 0)
		{
			return;
		}

		playTrack(itemIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with the group id as the action and the item id as the row index, which
	 * onContextItemSelected decodes. Entries are added only for a valid index. Track info also
	 * needs a non-null item, and the ringtone entry also needs hasTelephony().
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The allowed flags are checked again when an entry is chosen, so turning one off here
			// is not enough to block its handler.
			if (ringtoneAllowed)
			{
				if (hasTelephony())
				{
					menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(CONTEXT_MENU_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Row entries carry the row index as their item id and the action as their group id. Anything
	 * else goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent share;
		int errorId;

		int index = menuItem.getItemId();
		// An item id of -1 cannot be a row, so the item is passed on unchanged.
		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int id = menuItem.getGroupId();
		switch (id)
		{
			// Sound entries first need write-settings access, which counts as granted before API
			// 23. With it they go on to the storage permission check. Without it the settings
			// request is shown, and the choice resumes in onActivityResult.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(1, index);
					}
					else
					{
						requestSettingsPermission(WRITE_PERMISSION_REQUEST_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(2, index);
					}
					else
					{
						requestSettingsPermission(WRITE_PERMISSION_REQUEST_NOTIFICATION, index);
					}
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(3, index);
					}
					else
					{
						requestSettingsPermission(WRITE_PERMISSION_REQUEST_ALARM, index);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareAllowed)
				{
					share = null;
					errorId = 0;
					if (this.playlist != null)
					{
						AudioItem item = this.playlist.getItem(index);
						if (item != null)
						{
							// describeNowPlaying returns an empty string only when the item has
							// neither title nor URI. The share text then names the station
							// instead.
							String title = describeNowPlaying(item);
							if (title.length() == 0)
							{
								title = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
						{
							errorId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorId = R.string.error_no_playlist;
					}

					if (errorId != 0)
					{
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}

					if (share != null)
					{
						startActivity(share);
					}
				}
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						// onPrepareDialog for the wait dialog reads pendingItem to start the
						// lookup, so it must be set before showDialog.
						pendingItem = item;
						showDialog(WAIT_FOR_TRACK_INFO_DIALOG);
					}
				}
				break;

			// Live streams and items that cannot be downloaded are skipped. Builds a PLAY intent
			// for this row and playlist, attaches a pending playlist load intent, and wraps it in
			// an immutable PendingIntent. That PendingIntent goes to the download as its autoplay
			// intent, either directly through the bound cache service or through a DOWNLOAD
			// intent.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Fresh request codes keep the PendingIntents apart. Android treats
						// PendingIntents with the same request code and equal intents, extras
						// aside, as one and the same.
						int pendingIntentRequestCode = IdGenerator.next();
						Intent autoPlayPendingIntentIntent = null;

						String title = item.title;

						autoPlayPendingIntentIntent = new Intent(
								"com.galravik.unitedkingdomradio.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						autoPlayPendingIntentIntent.putExtra(
								"com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
						autoPlayPendingIntentIntent.putExtra(
								"com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							autoPlayPendingIntentIntent.putExtra(
									"com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist.id);
						}
						autoPlayPendingIntentIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97547_PlaylistManager.getActionPrefix());
						if (title != null)
						{
							if (!title.isEmpty())
							{
								autoPlayPendingIntentIntent.putExtra(
										"com.galravik.unitedkingdomradio.extra.TITLE", title);
							}
						}
						Intent playlistLoadingIntent = Radio97547_PlaylistManager.createLoadIntent(this, "Radio97547_playlist.json");
						int loadingRequestCode = IdGenerator.next();
						PendingIntent playlistLoadingPendingIntent = PendingIntent.getService(this, loadingRequestCode, playlistLoadingIntent, PendingIntent.FLAG_IMMUTABLE);
						autoPlayPendingIntentIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", playlistLoadingPendingIntent);

						PendingIntent p = PendingIntent.getService(this,
								pendingIntentRequestCode, autoPlayPendingIntentIntent, PendingIntent.FLAG_IMMUTABLE);
						if (p != null)
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(item.uri, false, true, p);
							}
							else
							{
								Intent download = new Intent(
										"com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								download.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
										item.uri);
								download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
										true);
								download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
										p);
								startService(download);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same download without autoplay. It uses the bound cache service when there is one
			// and a DOWNLOAD intent otherwise.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.requestDownload(item.uri);
						}
						else
						{
							Intent download = new Intent(
									"com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							download.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
									item.uri);
							download.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service. Without it this entry does nothing.
			case CONTEXT_MENU_STOP_DOWNLOAD:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case CONTEXT_MENU_REMOVE_DOWNLOADED_ITEM:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(item.uri);
							}
							else
							{
								Intent remove = new Intent(
										"com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								remove.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
										item.uri);
								startService(remove);
							}
						}
					}
				}
				break;

			// Both play entries start the row at once, the same as a row click.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_ITEM:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service plays. Other rows are ignored.
			case CONTEXT_MENU_PAUSE:
				{
					if (audioService != null && this.playlist != null)
					{
						boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlayingThisPlaylist && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pause);
						}
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && this.playlist != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;

			// Resets the row's saved progress to 0, and for the service's current row also resets
			// the player. A row that is not playing needs the bound cache service for anything to
			// change. The list is redrawn only if something was reset.
			case CONTEXT_MENU_RESET:
				if (audioService != null && this.playlist != null)
				{
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						reset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}


	/**
	 * Inflates the controls into their stub, wires the buttons, sets up the list and restores the
	 * saved state, then obtains the playlist. An expandable list comes from the manager; otherwise
	 * the list is built directly from the resource arrays. The audio service is bound later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97547_activity_title);

		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null)
		{
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated view's own id unchanged.
			controlsViewStub.setInflatedId(View.NO_ID);
			if (controlsViewStub.inflate() == null)
			{
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = StationNames.getDefaultId(this);
		}

		// Restore instance state if the app was restarted
		boolean showingTrackInfoDialog = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An open info dialog or a lookup still pending both count here. Either one makes the
			// playlist load below use a maximum age of 0.
			showingTrackInfoDialog = showingTrackInfo || pendingItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// On a fresh start (not a restart), see if we have a track to autoplay
		Intent fromIntent = getIntent();
		boolean showNoPlaylistOnError = false;
		if (fromIntent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh start, so a restart does not
			// start playback again. A launch from the notification also turns off the track-0
			// autoplay.
			autoPlayTrack = savedInstanceState == null ? fromIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			showNoPlaylistOnError = fromIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !showNoPlaylistOnError;

		// While the manager is already loading or expanding, nothing is started here. The receiver
		// registered in onStart takes the result, and only the refresh flags and spinner are set
		// up.
		if (!Radio97547_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97547_track_types, R.array.Radio97547_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Maximum age is 86400000 ms (24 hours) normally, and 0 while track info is being
				// restored.
				long maxAge = !showingTrackInfo && !showingTrackInfoDialog ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built at once from the four resource arrays, with
				// repeat OFF and the stored shuffle mode, then shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97547/radio_playlist_468639_504518_97547";
				expander = expander.addTracks(this,
						R.array.Radio97547_track_files,
						R.array.Radio97547_track_titles,
						R.array.Radio97547_track_descriptions,
						R.array.Radio97547_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a restart the saved playlistExpandable and needRefresh are kept. Only a fresh
			// start computes them again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97547_track_types, R.array.Radio97547_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio97547_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}

		}

		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Reads the current display rotation into lastRotation.
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Cancels a running info lookup and drops the references. The service binding itself is
	 * released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds the audio service unless it is already bound or binding, and registers the three local
	 * receivers. The START intent is used only for binding; playback is started by separate
	 * startService calls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The connection then arrives
		// in audioConnection.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent start = new Intent(
					"com.galravik.unitedkingdomradio.audio.action.START",
					null,
					this,
					AudioService.class);
			start.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(start, audioConnection, BIND_AUTO_CREATE);
		}

		// A null field means unregistered, so a repeated onStart without an onStop in between does
		// not register the same receiver twice.
		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null)
			{
				broadcastManager.registerReceiver(stateReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// With a connected service the time and buttons are shown at once. Otherwise
		// onServiceConnected shows them.
		updateNowPlaying();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
	 * cancels the cache task, unbinds, stops the blinker and the progress chain, and unregisters
	 * the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio97547_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindPending counts too, because bindService has already been called and needs a matching
		// unbindService.
		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		// onServiceConnected starts it again while this playlist is paused.
		if (blinker != null && timeView != null)
		{
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}

		// updateNowPlaying in onStart starts it again while playing.
		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}

		if (stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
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

		// These two views are found again by the next setter or state change.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Stores the list scroll position, playback state and current track each time the screen
	 * pauses. configChanging is cleared here.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		configChanging = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Flags the configuration change before handing back whatever the superclass retains.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * After the screen was stopped, an expandable playlist is refreshed according to the manager's
	 * last status. EXPANDED runs a new expansion, and SAVED reloads the file with a 24-hour
	 * maximum age. Any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio97547_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves what onCreate restores, under the same keys. The scroll offset is read live from the
	 * open info dialog and is written only then, so otherwise it restores as the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean(
				"StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Returning from the write-settings screen. If the permission is now granted, the saved type
	 * and row go on to the storage check; otherwise the pending request is dropped. Every request
	 * code also reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_SETTINGS_FOR_RINGTONE_PERMISSION:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1)
					{
						if (pendingSoundType != -1)
						{
							checkPermissionAndSetSound(permissionRequestCode, pendingSoundType);
						}
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingSoundType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * The share item is forced into the action bar when shown. The refresh item stays only while
	 * needRefresh is set. A spinner requested before the menu existed is shown now that
	 * refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// When needRefresh is false, refreshItem is cleared with the entry, so showRefreshProgress
		// falls back to progressPending.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items and otherwise defers to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// Saves the scroll position before expanding, so refreshPlaylistView scrolls back to
			// it when the rebuilt list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			// Prefers the service's now-playing text plus the current item's shareable URI.
			// Without a current track it describes the playlist's current item. With neither it
			// names the station, so the shared text is never empty.
			case R.id.share:
				{
					String text = "";
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0
								&& !nowPlaying.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem current = audioService.getCurrentItem();
						if (current != null && current.hasShareableUri())
						{
							if (text.length() > 0)
							{
								text = text + " ";
							}
							text = text + current.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = describeNowPlaying(playlist.getCurrentItem());
					}
					String shareText = text.length() == 0
							? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : text;
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(share);
				}
				break;

			// The shuffle entries still report unhandled, so the superclass sees them as well.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The info dialog inflates infoView, which onPrepareDialog fills; closing it with OK or cancel
	 * clears showingTrackInfo so it is not restored. Cancelling the wait dialog stops a running
	 * lookup and removes the dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case SHOW_TRACK_INFO_DIALOG:
				{
					infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
					.create();
				}
				break;

			case WAIT_FOR_TRACK_INFO_DIALOG:
				{
					ProgressDialog progress = new ProgressDialog(this);
					dialog = progress;
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
							}
						}
					});
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
	 * info fields, hiding a section's heading, line and text when its value is empty. For the wait
	 * dialog it starts the lookup for pendingItem, and with no pending item it posts removal of
	 * the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == SHOW_TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && infoView != null)
			{
				TextView infoTextView;
				View headerView;
				View lineView;

				infoTextView = (TextView) infoView.findViewById(R.id.title_text);
				if (infoTextView != null)
				{
					infoTextView.setText(
							infoTitle != null && infoTitle.length() > 0 ? infoTitle :
								getString(R.string.track_has_no_title));
				}

				headerView = infoView.findViewById(R.id.artist_heading);
				lineView = infoView.findViewById(R.id.artist_line);
				infoTextView = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(infoArtist);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = infoView.findViewById(R.id.album_heading);
				lineView = infoView.findViewById(R.id.album_line);
				infoTextView = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(infoAlbum);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = infoView.findViewById(R.id.year_heading);
				lineView = infoView.findViewById(R.id.year_line);
				infoTextView = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(infoYear);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = infoView.findViewById(R.id.shoutcast_heading);
				lineView = infoView.findViewById(R.id.shoutcast_line);
				infoTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(infoShoutcast);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = infoView.findViewById(R.id.description_heading);
				lineView = infoView.findViewById(R.id.description_line);
				infoTextView = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(infoDescription);
						infoTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out. Scrolling now would be limited by the old content height.
							scrollView.post(new Runnable() { public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}});
						}
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}
				return ;
			}
		}
		else if (id == WAIT_FOR_TRACK_INFO_DIALOG)
		{
			// pendingItem is copied into a final local because the callbacks below need it after
			// the field has been cleared.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream queries its status page, unless the last lookup of this same URL
				// failed as not a status page or as a request error. In that case the dialog opens
				// at once with empty stream info.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;

						StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener()
						{
							@Override
							public void onResolved(TrackInfo2 trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only these two error codes mark the URL, so other failures are
								// tried again on the next request.
								if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
									lastBadHtml = url;
								infoTask = null;
								pendingItem = null;
								new TrackInfoErrorRunnable(Radio97547.this).run();
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;

					// The tags (artist, album, year) go to the dialog through the callback.
					TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);

					// Assets are opened through an AssetFileDescriptor. An IOException from openFd
					// clears the lookup state and posts removal of the wait dialog.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "music" and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// No pending item, for example after a restart that restored none, so the wait
				// dialog is removed instead of waiting.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			return ;
		}
	}

	/**
	 * Loads the banner again into the same layout as onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * The request codes equal the context menu types, and each is mapped to its RingtoneManager
	 * type for the pending row. A denial sets nothing. The pending request is cleared after every
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case WRITE_PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingSoundType, 1);
				}
				break;
			case WRITE_PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingSoundType, 2);
				}
				break;
			case WRITE_PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingSoundType, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * "Radio" lower-cased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the four track arrays and save the result to
	 * Radio97547_playlist.json. The manager's current playlist is first set to a playlist built
	 * from an expander with the path, modes and owner class but no tracks added. The result
	 * arrives through PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97547_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97547/radio_playlist_468639_504518_97547";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio97547_PlaylistManager.setCurrentPlaylist(expander.build());
		expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97547_track_files);
		expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97547_track_titles);
		expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97547_track_descriptions);
		expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97547_track_types);
		expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97547_playlist.json");
		expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);
		showRefreshProgress();
	}

	/**
	 * Starts a load of the saved playlist file, passing the maximum age along. The result arrives
	 * through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loader = new Intent("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.action.LOAD", null, this, Radio97547_PlaylistManager.class);
		loader.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97547_playlist.json");
		loader.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loader);
	}

	/**
	 * Publishes this playlist as the manager's current playlist before starting the save, because
	 * the SAVE intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saver = new Intent("com.galravik.unitedkingdomradio.Radio97547.PlaylistManager.action.SAVE", null, this, Radio97547_PlaylistManager.class);
		saver.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97547_playlist.json");
		Radio97547_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saver);
	}

	// Carries the service's current track and player state over to a freshly loaded playlist
	private void mergeServiceState(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			// When the service plays a different instance of the same playlist, the service's
			// current track is located in the loaded copy. That uses the service playlist's index
			// when it still points at the service's current item, and otherwise searches by item
			// and then by URI. A different playlist returns before anything is handed to the
			// service.
			Playlist playing = audioService.getPlaylist();
			if (playing != null)
			{
				Playlist.checkState();
				if (!playing.equals(playlist))
				{
					if (!playing.isSamePlaylist(loaded))
					{
						return;
					}
					int index = playing.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = loaded.indexOf(current);
							if (index == -1)
							{
								index = loaded.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that stays -1, for example when neither the item nor its URI is in
					// the loaded list, leaves the loaded playlist's own cursor unchanged.
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, including when
				// it is this very instance.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * Acts only while the service plays this playlist. It sets the time from the service position,
	 * with -1 shown as 0:00, restarts the one-second progress chain while playing, and updates the
	 * buttons. The title is written only when titleView is null, which playTrack and onStop
	 * arrange.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeText;

				if (position != -1)
				{
					timeText = TimeFormatter.format(position);
				}
				else
				{
					timeText = "0:00";
				}
				setTimeText(timeText);
				if (audioService.isPlaying() && timeView != null)
				{
					// Removing first stops a second chain from starting on the time view when one
					// is already queued there.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Scrolls to the listIndex stored by saveListState in the activity's own preferences, or to
	 * row 0 when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Attaches the adapter or gives it the new playlist, then scrolls back. If the service is
	 * connected, it then consumes pending autoplay by the same rule as onServiceConnected. Without
	 * pending autoplay it returns before touching autoPlayPending.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio97547));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// For example, with the service paused on another playlist the autoplay track starts here.
		// Paused on this playlist, the flags are still cleared, but nothing plays.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !alreadyPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !alreadyPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Also clears progressPending, so a later onCreateOptionsMenu does not show the spinner again.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Without a menu item yet, progressPending stays true, so onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshProgress()
	{
		boolean needIndeterminate;

		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			needIndeterminate = false;
		}
		else
		{
			needIndeterminate = true;
		}
		progressPending = needIndeterminate;
	}

	/**
	 * Private preferences holding PLAYLIST_MODE and REPEAT_MODE under the file name
	 * com.galravik.unitedkingdomradio.AudioActivity.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE wins. Without one, it uses the playlist's mode, then the service's
	 * mode, and finally SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index, in the activity's own preferences. commit writes synchronously.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a connected service whose playlist is the same as this one by isSamePlaylist,
	 * which may be a different instance.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the playlist cursor even without a service. When the adapter has an item at that row
	 * and the service is connected, it gives the service the playlist and sends a PLAY intent with
	 * the row. If no binding exists at that point, the same intent also binds.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
		if (playItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
			startService(play);
			// A null titleView makes the next updateNowPlaying write the new track's title.
			titleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				bindService(play, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can still be saved and
	 * restored.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Looks the time view up on first use. A missing view makes the call do nothing.
	 */
	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	/**
	 * Shows pause while this playlist is playing and play otherwise. A true argument counts only
	 * when the service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlayingThisPlaylist())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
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
	 * For example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)", and a
	 * remote item appends " " plus its URI. A missing title falls back to the URI or "". A
	 * non-empty result is wrapped in listening_to; an empty one stays "".
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			String artist;
			String album;
			String year;
			boolean hasArtist;
			boolean hasAlbum;
			boolean hasYear;
			if (title != null && title.length() > 0)
			{
				artist = item.artist;
				album = item.album;
				year = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else
			{
				title = item.uri;
				if (title != null && title.length() > 0)
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
			text = title;
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * type is a context menu type from 1 to 3 and index is a row. With storage permission it sets
	 * the sound at once and clears the pending request. Otherwise it asks for the permission, with
	 * a rationale dialog first when the system suggests one, and the answer reaches
	 * onRequestPermissionsResult with type as its request code.
	 */
	private void checkPermissionAndSetSound(int type, int index)
	{
		permissionRequestCode = type;
		pendingSoundType = index;
		int permissionResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case CONTEXT_MENU_RINGTONE:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_NOTIFICATION:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_ALARM:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			pendingSoundType = -1;
		}
		else
		{
			// The rationale dialog's OK requests the permission with the stored
			// permissionRequestCode. Cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio97547.this,
											new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingSoundType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingSoundType = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	/**
	 * Stores the pending type and row, then explains the request. OK opens the system page for
	 * granting this package write-settings access, and the return lands in onActivityResult.
	 * Cancel or dismissal drops the request.
	 */
	private void requestSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingSoundType = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
							startActivityForResult(intent, REQUEST_SETTINGS_FOR_RINGTONE_PERMISSION);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingSoundType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingSoundType = -1;
				}
			});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by which.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * index is a row and type is a RingtoneManager type. It needs mounted external storage. Live
	 * streams and, on devices without telephony, ringtones are refused with a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int index, int type)
	{
		if (isStorageMounted())
		{
			AudioItem item = null;
			String errorMessage = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Can't set the ringtone on wifi only devices
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra(
								"com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
						setRingtone.putExtra(
								"com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtone.putExtra(
								"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtone);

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
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears the lookup state at once and posts the dialog work to uiHandler. The wait dialog is
	 * removed, the info fields are filled, and the info dialog is shown. Artist, album and year
	 * are always blank on this path.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);

					String shoutcast;

					// Empty info is recognised by identity with TrackInfo2.empty(). With real
					// info, a title "Station" and song "X" give "Station", a blank line, then "X".
					// The shoutcast text lists online status, listeners, peak, maximum and bitrate
					// on separate lines.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String eol = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0)
						{
							infoTitle = item.title + eol + eol + trackInfo.getSongTitle();
						}
						else
						{
							infoTitle = item.title;
						}

						shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						infoTitle = item.title;
						shoutcast = "";
					}
					infoShoutcast = shoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL other than the last one whose lookup failed. A null URL is never
	 * new.
	 */
	private boolean isNewBadHtml(String requestUrl)
	{
		return requestUrl != null && !requestUrl.equals(lastBadHtml);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to both the shown playlist and the service's, which may be different
	 * instances. It stores the name so later loads and builds pick it up through getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
		}
		Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playingPlaylist != null)
		{
			playingPlaylist.shuffleMode = shuffle;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service is told through setRepeatMode, the shown playlist through its field, and the
	 * name is stored for the receiver to reapply on each load.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Empty or null text shows nothing. Otherwise the shared toast is created once and reused.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Resolves the cache file name through the cache service. A null or empty name or an unbound
	 * service counts as missing.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Only the MEDIA_MOUNTED state counts. Read-only or removed storage does not.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName = null;
		switch (type)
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
				throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return typeName;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared parentChecker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Every screen of this class uses the audio_main layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97547_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A background of -1 means no swatch colour, and the controls keep their background. Otherwise
	 * the controls' layout takes the toolbar colour. The title colour, -1 or not, goes on to
	 * applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(titleTextColor);
	}

	/**
	 * With -1, the text colour comes from the toolbar theme, and themeColor keeps its previous
	 * value when that theme attribute is missing. tintColor becomes the theme's accent derived
	 * from themeColor, or themeColor itself without a toolbar theme. The play, pause and stop
	 * icons and the title and time text take themeColor.
	 */
	private void applyToolbarColors(int titleTextColor)
	{
		if (titleTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = titleTextColor;
			}
		}
		else
		{
			themeColor = titleTextColor;
		}
		tintColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView buttonView;

		buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null)
		{
			buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null)
		{
			buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView;

		titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(themeColor);
		}
		titleTextView = (TextView) findViewById(R.id.time_current);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(themeColor);
		}
		buttonView = (ImageView) findViewById(R.id.stop);
		if (buttonView != null)
		{
			buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

}
