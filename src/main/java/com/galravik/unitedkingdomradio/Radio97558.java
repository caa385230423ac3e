/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls. It drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio97558_PlaylistManager service, whose local broadcasts swap in the new playlist, line it up
 * with what the service is playing and refresh the adapter. onStart binds the audio service and
 * registers three receivers; onStop saves the playlist, cancels background work, unbinds and
 * unregisters, so every binding or registration is paired within one start/stop cycle. Row context
 * menus dispatch by group id to sharing, track-info dialogs, playback and download actions, and a
 * ringtone flow that may need the write-settings screen and then the storage permission first.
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

public class Radio97558 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts at -1 and onCreate replaces it with StationNames.getDefaultId when it is still -1; it
	 * is then passed to StationNames.getName to build the fallback share text.
	 */
	private int iconColor = -1;

	// Pending ringtone request
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode this remembers a ringtone request while a permission
	 * dialog or the write-settings screen is open: the code is 1, 2 or 3 (mapped to ringtone,
	 * notification and alarm types in setRingtoneWithPermission) and this is the playlist
	 * position. -1 in either means nothing is pending, and every cancel path resets both.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Background pass that brings the cache records for this playlist in line with the files on
	 * disk and with the audio service's playback state. doInBackground reports whether any record
	 * was written, and onPostExecute then redraws the list. The activity field is read without a
	 * check, so it must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		Radio97558 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			// Set by every branch that writes a cache record; it is the task's result and decides
			// whether the adapter is notified.
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// When caching is not allowed, fileExists stays false below, so completed records
				// are downgraded and DOWNLOADED records are reset to NONE even if their files
				// exist.
				boolean readyForCaching = NetworkState.isCachingAllowed();
				boolean readyForDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// If the service holds a different playlist, currentItem becomes
					// AudioItem.empty(); the playback-state block at the end of the loop also
					// requires playlistIsLoaded, so no row gets a live state from another
					// playlist.
					boolean playlistIsLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;

					if (playlistIsLoaded)
					{
						currentItem = activity.audioService.getCurrentItem();
					} else
					{
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked per item so that cancel(true) from onStop ends the pass without
						// walking the rest of the list.
						if (isCancelled())
						{
							break;
						}
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String uri = listItem.uri;
							boolean sameAsCurrent = listItem.isSameTrack(currentItem);
							boolean itemWasAvailable = activity.audioCacheService.isItemAvailable(uri);
							if (itemWasAvailable)
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked completed stays so only when caching is allowed,
								// it has a non-empty file name and that file exists; otherwise it
								// is marked incomplete.
								if (cacheItem.completed)
								{
									boolean fileExists = false;
									if (readyForCaching)
									{
										if ((activity.audioCacheService != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0))
										{
											String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
											fileExists = new File(filePath).exists();
										}
									}

									if (!(fileExists))
									{
										activity.audioCacheService.setItemCompleted(uri, false);
										changed = true;
									}
								} else
								{
									// A record left in DOWNLOADED is settled here: promoted to
									// completed when its file exists, or reset to NONE when it
									// does not. Either way changed becomes true.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										if (readyForCaching)
										{
											if ((activity.audioCacheService != null)
													&& (cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0))
											{
												String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
												fileExists = new File(filePath).exists();
											}
										}

										if (fileExists)
										{
											activity.audioCacheService.setItemCompleted(uri, true);
										} else
										{
											activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								// A QUEUED record is handed to requestDownload only when downloads
								// are allowed and the item is downloadable and not a live stream;
								// otherwise the else branch handles PLAYING and STREAMING records.
								CacheItem.CacheState state = cacheItem.state;
								if ((readyForDownload)
										&& (state == CacheItem.CacheState.QUEUED))
								{
									// Download the queued item
									if (listItem.isDownloadable()
											&& !(listItem.type.isLiveStream()))
									{
										activity.audioCacheService.requestDownload(listItem.uri);
									}
								} else
								{
									// Example: a row marked STREAMING while the service now plays
									// another track, or another playlist, is set to STOPPED.
									if ((state == CacheItem.CacheState.PLAYING)
											|| (state == CacheItem.CacheState.STREAMING))
									{
										if (!(playlistIsLoaded && sameAsCurrent))
										{
											// The service is no longer playing this item
											activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The row that matches the service's current track takes its state
							// from the service: STREAMING or PLAYING while playing, PAUSED while
							// paused. A stopped service leaves the record as it is.
							if ((playlistIsLoaded) && (sameAsCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// With no audio service bound, only the file checks run; PLAYING, STREAMING
					// and QUEUED records are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String uri = listItem.uri;
							boolean itemWasAvailable = activity.audioCacheService.isItemAvailable(uri);
							if (itemWasAvailable)
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.completed)
								{
									boolean fileExists = false;
									if (readyForCaching)
									{
										if ((activity.audioCacheService != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0))
										{
											String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
											fileExists = new File(filePath).exists();
										}
									}

									if (!(fileExists))
									{
										activity.audioCacheService.setItemCompleted(uri, false);
										changed = true;
									}
								} else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										if (readyForCaching)
										{
											if ((activity.audioCacheService != null)
													&& (cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0))
											{
												String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
												fileExists = new File(filePath).exists();
											}
										}

										if (fileExists)
										{
											activity.audioCacheService.setItemCompleted(uri, true);
										} else
										{
											activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			} else
			{
				if (activity.playlist != null)
				{
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled pass never touches the UI, and a pass that wrote nothing skips the
			// redraw.
			if (!isCancelled())
			{
				if (result)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Found lazily with findViewById in onCreate and updatePlayPauseVisibility, because the
	 * controls come from a ViewStub inflated in onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The last text given to setTrackTitle. It is saved in the instance state and compared with
	 * the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private int toolbarColor;

	// Services
	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued, so that onStart does not bind a second time before
	 * onServiceConnected sets serviceBound. onStop unbinds when either flag is set and clears
	 * both.
	 */
	private boolean serviceBinding = false;
	/**
	 * Assigned in onServiceConnected; onServiceDisconnected only clears serviceBound and leaves
	 * this reference as it was. onDestroy sets it to null.
	 */
	private AudioService audioService;
	/**
	 * Assigned from the cache connection. Null means download, delete and cancel requests fall
	 * back to intents that start AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Handles broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless this activity's playlist is the one loaded in the
		 * audio service, so another player's events never change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!(isPlayingThisPlaylist()))
			{
				return;
			}

			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; Enum.valueOf throws if the extra is missing
				// or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);

						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// A stop resets the seek bar and time, shows the play button, stops
						// blinking, and blanks the title unless it already shows the no_track
						// text.
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseVisibility(false);
						// A pause leaves the elapsed time blinking until the next Preparing,
						// Stopped or Playing state.
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the rows so the adapter can show the new state next
				// to the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0, so a broadcast without it shows 0:00.
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else
				{
					int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows the no_track string; a non-empty text that arrives
				// while the service is stopped and the title shows something else blanks the title
				// instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				} else
				{
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !(statusText.equals(getString(R.string.no_track))))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
			{
				// Error text takes the place of the track title; a broadcast with no message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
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

	/**
	 * Handles broadcasts from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// reloadPlaylist ends up true only when a service is bound and it either has no
				// playlist or has this same playlist. Example: while the service plays another
				// activity's list, the reloaded list is shown here but not pushed to the service.
				boolean reloadPlaylist = true;
				Playlist reloaded;

				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
						&& !(audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					reloadPlaylist = false;
				}

				// Read from preferences before the swap so the reloaded playlist takes the user's
				// stored modes rather than the ones it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands the playlist over through a static holder; null leaves the
				// current list and UI as they are.
				reloaded = Radio97558_PlaylistManager.getCurrentPlaylist();
				if (reloaded != null)
				{
					playlist = reloaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshAdapter();
					// Loaded lists are written back here; the expanded case below does not save,
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylistFile();
					if (reloadPlaylist)
					{
						audioService.setPlaylist(playlist);
						// The same player type value is set everywhere this activity gives the
						// service a playlist or a play request.
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// Restores the blinking time after a reload if this playlist is paused in the
					// service.
					if ((audioService != null)
							&& isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list could be loaded, the list is expanded from resources; the
				// manager reports back with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean reloadPlaylist = true;
				Playlist reloaded;

				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
						&& !(audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					reloadPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				reloaded = Radio97558_PlaylistManager.getCurrentPlaylist();
				if (reloaded != null)
				{
					playlist = reloaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshAdapter();
					if (reloadPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a playlist came back, so the refresh spinner always stops
				// once an expansion finishes.
				hideRefreshAction();
			} else if ("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING has an effect: it stops the spinner. Other statuses
					// fall through, and Enum.valueOf throws on a name that is not a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	// For track info
	private View trackInfoView;

	/**
	 * The trackInfo fields hold what dialog 2 shows. setTrackInfo fills them, onPrepareDialog
	 * reads them, and they round-trip through the instance state so the dialog survives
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
	 * The item whose details dialog 3 is fetching. It is saved as a parcelable, so after
	 * recreation onCreate treats the fetch as still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The last stream URI whose lookup failed with ERROR_REQUEST or ERROR_NOT_STATUS_PAGE; such a
	 * URI is shown with empty info instead of being fetched again. volatile makes a write on one
	 * thread visible on others.
	 */
	volatile String lastBadHtml;

	/**
	 * Taken from Playlist.isExpandable on the resource arrays. When true, the list goes through
	 * the manager service (load, expand, save); when false, onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. refreshAdapter or
	 * onServiceConnected, whichever sees a bound service first, consumes it once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps a refresh item, and also when needRefreshAction removed
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows it then and clears it.
	 */
	private boolean refreshing;
	/**
	 * Decides whether the refresh menu item is kept. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until dialog 2 is closed with OK or cancelled. It is saved across
	 * recreation and, when set, makes onCreate load the playlist with a zero max age.
	 */
	boolean showingTrackInfo; // Package access

	private Playlist playlist;

	// For caching
	private CacheHandle cacheHolder;

	/**
	 * Callbacks from the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The service comes from the binder's serviceRef; the null checks below cover it
			// yielding null.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			// Uses the fresh service to redraw title, time and buttons before the playlists are
			// reconciled.
			refreshPlaybackUi();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}

			Playlist mine = playlist;
			if ((mine != null) && (audioService != null))
			{
				// If the service has no or an empty playlist, ours is installed. If it holds the
				// same playlist, its instance is adopted here and in the adapter so index and
				// state follow the service. A different non-empty playlist is left alone.
				Playlist theirs = audioService.getPlaylist();
				if (theirs == null || theirs.size() == 0)
				{
					// No playlist on service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else
				{
					if (mine.isSamePlaylist(theirs))
					{
						playlist = theirs;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(theirs);
						}
					}
				}

				// An explicit track from the launching intent wins over auto-play of track 0. Both
				// flags are cleared so the play happens only once. refreshAdapter consumes the
				// same flags if it runs first with a service present. As there, auto-play only
				// starts while the service is stopped, or paused on a different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else
				{
					if (autoPlayOnStart)
					{
						if (canAutoPlay)
						{
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Points the cache service at the shared cache file and hands it the activity-specific
			// file name for mergeAndDeleteCache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97558_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheHolder is dropped with the connection.
			cacheBound = false;
			cacheHolder = null;
		}
	};

	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * seekBar and trackTitleView are set to null in onStop so they are looked up again after the
	 * next start; timeCurrentView is looked up lazily in setTimeText.
	 */
	private TextView timeCurrentView;

	// Position in list
	private int autoPlayTrack = -1;

	// Colors
	private int normalColor = 0xdfffffff;
	/**
	 * normalColor tints the controls and text; tintColor becomes the theme accent in
	 * applyToolbarColors. Both keep these initial values until it runs.
	 */
	private int tintColor = 0xdfffffff;

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background color was supplied; the text colors are applied regardless.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout playerLayout
					= (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null)
			{
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * A textColor of -1 means take it from the toolbar theme; if that theme is missing,
	 * normalColor keeps its previous value. tintColor falls back to normalColor when the theme has
	 * no accent. The play, pause and stop icons and the title and time text are then painted with
	 * normalColor.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			// Not set explicitly. Get from theme
			int themeId
					= ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				normalColor = textColor;
			}
		} else
		{
			// Set explicitly
			normalColor = textColor;
		}

		tintColor = normalColor;
		int themeId
				= ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
		}

		ImageView image;
		image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
		{
			image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the time view between visible and invisible. startBlinking runs it while
		// paused, and stopBlinking stops it and forces the view visible so it cannot stay hidden.
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
				shouldShow = !shouldShow;
			}
		}
	});

	// Context menu items
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. With these values only track info and share appear.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareActionEnabled = true; // Share action

	private boolean shouldShow = false;
	/**
	 * Created during construction, so it posts to the main thread's looper; the track-info code
	 * uses it to move dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();

	// Player type
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Filled from the default display in onCreate.
	 */
	private int rotation = -1;

	private static boolean defaultFlag = true;

	/**
	 * Static, so all instances share one checker; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle entries leave handled false, so the return value comes from super even though
		// the mode was changed.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent broadcastIntent
							= new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(broadcastIntent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// This entry always reports that there is no current track.
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so the list can return to it when the
				// expanded playlist arrives and refreshAdapter restores it.
				saveScrollPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Share text comes from the first source that yields something: the service's
				// now-playing title plus its shareable URI, then the playlist's current item via
				// describeItem, then the station name from StationNames.
				String text = "";
				if ((audioService != null) && (audioService.hasCurrentTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null)
							&& !(title.length() == 0)
							&& !(title.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUri()))
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeItem(currentItem);
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, iconColor));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Builds the "listening to" sentence for an item. Example: title T, album A, no artist, year Y
	 * and a shareable URI U give "T (A, Y) U" inside R.string.listening_to. With no title the URI
	 * alone is used, shareable or not. An item with neither, or null, yields "" so callers can
	 * fall back.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if ((title == null) || (title.length() <= 0))
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					description = item.uri;
				}
			} else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));

				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					} else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title += ", " + year;
						}
					} else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				String uri = item.uri;
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += uri;
				}
				description = title;
			}
		}
		return ((description.length() > 0) ? getString(R.string.listening_to, description) : "");
	}

	// Progress update handler, runs every second
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself only while the service is playing, so the one-second loop stops on its
		// own after a pause or stop. It posts on the seek bar when present, otherwise on the time
		// view; onStop removes it from both.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					} else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray()
	{
		// The names come from R.array.activity_000_classes.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With a service bound it also consumes the one-shot auto-play: the
	 * intent's track if one was given, else track 0. Example: autoPlayTrack 4 with the service
	 * stopped plays track 4; with the service playing this same playlist nothing plays, but both
	 * flags are still cleared. With no service bound the flags wait for onServiceConnected.
	 */
	void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97558));
		} else
		{
			PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (rvAdapter != null)
			{
				rvAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayOnStart)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist index, reads the item through the adapter (so a null adapter means nothing
	 * plays), installs this playlist in the service and sends the play action with TRACK_INDEX.
	 * Nothing is sent while no service is bound.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent broadcastIntent
						= new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
				startService(broadcastIntent);
				// Clearing the cached title view makes the next refreshPlaybackUi re-read the
				// now-playing text, since it only sets the title when this view is null.
				trackTitleView = null;
				// Binding again passes the play intent; onServiceConnected then redraws the
				// controls, so refreshPlaybackUi is only called directly when already bound.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(broadcastIntent, serviceConnection, BIND_AUTO_CREATE);
				} else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text can still be saved and
	 * shown after recreation.
	 */
	private void setTrackTitle(String trackTitle)
	{
		// Save
		statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share entry is pinned to the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
			{
				showRefreshAction();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and false to the base class's own onCreateOptionsMenu overload.
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Deferred spinner: with no menu item yet, refreshing records the request and
	 * onCreateOptionsMenu calls back here once the item exists.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshing = false;
		} else
		{
			// Will run when the refresh action is available
			refreshing = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * True only with a bound service whose playlist isSamePlaylist as ours; most playback UI
	 * updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Does nothing unless this playlist is the service's. The title is refreshed only when
	 * trackTitleView is null, which holds after onStop and after playTrackAt. A playing service
	 * restarts the progress loop.
	 */
	void refreshPlaybackUi()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				} else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && (timeCurrentView != null))
				{
					// Removing before posting leaves at most one pending progress callback on this
					// view, however often this method runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else
			{
				setTimeText("0:00");
			}
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	private void updatePlayPauseVisibility(boolean playing)
	{
		// The caller's flag counts only when the service is playing this playlist; otherwise the
		// play button is shown. The play and pause buttons are always set to opposite visibility.
		if (playing && isPlayingThisPlaylist())
		{
			playing = true;
		} else
		{
			playing = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else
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
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	private void stopBlinking()
	{
		// Only acts once the time view is known; it is then forced visible because the blinker may
		// have stopped it while hidden.
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Writes the mode into this playlist, into the service's playlist (which may be the same
	 * object), and into PLAYLIST_MODE, which getPlaylistMode reads first. Menu callers pass null
	 * and get no toast; the indicator button passes a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Save
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, creating it on first use and then only changing its text.
	 */
	private void showToast(String message)
	{
		if ((message == null) || (message.length() <= 0))
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service, playlist and the REPEAT_MODE preference
	 * that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the which argument. A
	 * back-press cancel goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Last step before setAsRingtone: the storage permission. messageId doubles as the permission
	 * request code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
	 * notification and alarm. With the permission already granted the ringtone is set at once and
	 * the pending request cleared. Example: messageId 2 for position 5 sets item 5 as the
	 * notification sound.
	 */
	private void setRingtoneWithPermission(int messageId, int menuItemId)
	{
		permissionRequestCode = messageId;
		pendingItemIndex = menuItemId;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Request permission from the user.
										ActivityCompat.requestPermissions(
												Radio97558.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Cancel
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Cancel
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else
			{
				// Request permission from the user.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						messageId);
			}
		} else
		{
			// Permission already granted
			switch (messageId)
			{
				case 1:
				{
					setAsRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// A menu item on the context popup was clicked
		int menuItemId = item.getItemId();
		// Items without an id go straight to the base class.
		if (menuItemId == -1)
		{
			return (super.onContextItemSelected(item));
		}

		// The item id is the playlist position (onCreateItemContextMenu passes the position as the
		// item id) and the group id picks the action.
		switch (item.getGroupId())
		{
			case 1: // Ringtone
			{
				if (ringtoneEnabled)
				{
					// The ringtone groups first require write-settings access; if it is missing
					// the user is sent to the system screen and onActivityResult resumes the
					// request.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, menuItemId);
					} else
					{
						requestWriteSettingsPermission(1, menuItemId);
					}
				}
				break;
			}
			case 2: // Notification sound
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, menuItemId);
					} else
					{
						requestWriteSettingsPermission(2, menuItemId);
					}
				}
				break;
			}
			case 3: // Alarm sound
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, menuItemId);
					} else
					{
						requestWriteSettingsPermission(3, menuItemId);
					}
				}
				break;
			}
			case 4: // Share
			{
				if (shareItemEnabled)
				{
					String text = "";
					Intent sharingIntent = null;
					if (playlist != null)
					{
						// An invalid position yields no item and a toast; no share intent is
						// started in that case.
						AudioItem audioItem = playlist.getItem(menuItemId);

						if (audioItem != null)
						{
							text = describeItem(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationNames.getName(this, iconColor));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null)
					{
						startActivity(sharingIntent);
					}
				}
				break;
			}
			case 6: // Track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						// Opens progress dialog 3; onPrepareDialog starts the lookup for
						// pendingItem.
						showDialog(3);
					}
				}
				break;
			}
			case 11: // Download and play
			{
				handleStartDownload(menuItemId);
				break;
			}
			case 12: // Download
			{
				handleDownload(menuItemId);
				break;
			}
			case 13: // Cancel download
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrackAt(menuItemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause
			{
				handlePlayPause(menuItemId);
				break;
			}
			case 17: // Stop
			{
				// Stop is sent only when the chosen row is the service's current item in this same
				// playlist; other rows are ignored.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent broadcastIntent
							= new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(broadcastIntent);
				}
				break;
			}
			case 18: // Reset progress
			{
				boolean handled = false;
				if ((audioService != null) && (playlist != null))
				{
					// On the service's current row, playback is reset and the cached progress is
					// zeroed; on any other row only the cached progress is zeroed, which needs the
					// cache service. The rows are redrawn only if something was done.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
						}
						handled = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // Delete
			{
				handleDelete(menuItemId);
				break;
			}
			default:
			{
				return (super.onContextItemSelected(item));
			}
		}

		return (true);
	}

	/**
	 * Live streams and non-downloadable items are skipped. Without a bound cache service, a
	 * DOWNLOAD intent with AUTOPLAY false starts the service and passes it the URI.
	 */
	private void handleDownload(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if ((item != null) && item.isDownloadable() && !(item.type.isLiveStream()))
		{
			if (audioCacheService == null)
			{
				Intent broadcastIntent
						= new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
				broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
				startService(broadcastIntent);
			} else
			{
				audioCacheService.requestDownload(item.uri);
			}
		}
	}

	/**
	 * Deletes the cached copy, either directly or, when the cache service is not bound, through a
	 * DELETE intent that starts it.
	 */
	private void handleDelete(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			if (audioCacheService == null)
			{
				Intent broadcastIntent
						= new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
				startService(broadcastIntent);
			} else
			{
				audioCacheService.deleteItem(item.uri);
			}
		}
	}

	/**
	 * Pause is sent only when the chosen row is the current item of this same playlist in the
	 * service.
	 */
	private void handlePlayPause(int index)
	{
		if (audioService == null)
		{
			return;
		}
		if (playlist == null)
		{
			return;
		}

		boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
		if (sameList)
		{
			boolean playingItem = playlist.isCurrentIndex(index);
			if (playingItem)
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent broadcastIntent
						= new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(broadcastIntent);
			}
		}
	}

	/**
	 * Download-then-play: a PLAY intent for AudioService carries the track index, playlist id,
	 * manager prefix, title and a nested PendingIntent that loads the saved playlist JSON. Wrapped
	 * in a PendingIntent, it goes to the cache service as the action to fire once the item is
	 * available.
	 */
	private void handleStartDownload(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if ((item != null) && item.isDownloadable() && !(item.type.isLiveStream()))
		{
			// The audio service is started by a pending intent
			// once the cache service has the item.
			int requestCode = IdGenerator.next();
			Playlist currentPlaylist = playlist;
			String title = item.title;
			Intent broadcastIntent
					= new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
					null, this, AudioService.class);
			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null)
			{
				broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
					Radio97558_PlaylistManager.getActionPrefix());
			if ((title != null) && !(title.isEmpty()))
			{
				broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
			}
			Intent loadIntent
					= Radio97558_PlaylistManager.createLoadIntent(this, "Radio97558_playlist.json");
			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
			PendingIntent pendingIntent
					= PendingIntent.getService(this, requestCode,
					broadcastIntent, PendingIntent.FLAG_IMMUTABLE);
			// The cache service gets the PendingIntent directly when bound, or inside a DOWNLOAD
			// intent with AUTOPLAY true that starts it.
			if (pendingIntent != null)
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadItem(item.uri, false, true, pendingIntent);
				} else
				{
					Intent cacheBroadcastIntent
							= new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheBroadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
					cacheBroadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
					cacheBroadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(cacheBroadcastIntent);
				}

				getEventPrefix();
				getActivityTitleForAnalytics();
			} else
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean isDifferentFromLastHtml(String sHtml)
	{
		// Null gives false, and so does the URI of the last failed lookup; either way the stream
		// info is not fetched again.
		return ((sHtml != null) && !(sHtml.equals(lastBadHtml)));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults)
	{
		// Request codes 1 to 3 come from setRingtoneWithPermission; the ringtone is set only if
		// the first result is a grant.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
			}
		}
		// Reset the pending action
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony when setting a ringtone. Each failure shows its own toast. The copy and
	 * registration are left to SetRingtoneService, which receives the item, the playlist folder
	 * and the type.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (!(isStorageMounted()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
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
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else
				{
					if (!(hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else
					{
						String folderName = playlist.folder;
						// Do in a service
						Intent intent
								= new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", folderName);
						intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			} else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int labelId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else
		{
			labelId = R.string.alarm_sound;
		}
		return (getString(labelId));
	}

	private static String getEventPrefix()
	{
		// Yields "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent can be reached, passing "material".
		return (activityHelper.isReachable(this, "material"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up to handle communication with the service
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97558_activity_title);

		// The ViewStub is replaced by radio_controls. An inflated id of View.NO_ID lets the
		// inflated root keep its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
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

		// The layout must contain R.id.recycler, since it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconColor == -1)
		{
			iconColor = StationNames.getDefaultId(this);
		}

		// True when the instance state says the track-info dialog was showing or an item was being
		// fetched; either makes the playlist load below use a zero max age.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The bundle keys here must match the ones written in onSaveInstanceState,
			// "LastBad7Html" included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent mainIntent = getIntent();
		boolean fromNotification = false;
		if (mainIntent != null)
		{
			// The intent's auto-play track is read only on a fresh create, so recreation after
			// rotation does not start it again.
			autoPlayTrack = (savedInstanceState == null) ? mainIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = mainIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// Create the custom expandable playlist or a regular playlist
		boolean playlistIsLoading = Radio97558_PlaylistManager.isLoading(this);
		if (!playlistIsLoading)
		{
			playlistExpandable
					= Playlist.isExpandable(this,
					R.array.Radio97558_track_types,
					R.array.Radio97558_track_files);
			if (playlistExpandable)
			{
				// Get the list for display
				needRefreshAction = true;
				// 86400000 ms is 24 hours; the max age passed to the manager is 0 instead while
				// track info is shown or being fetched.
				loadPlaylist(((!showingTrackInfo)
						&& (!gettingTrackInfo))
						? 86400000L : 0L);
			} else
			{
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once, with no manager involved.
				Playlist.PlaylistExpander playlistExpander
						= new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio97558/radio_playlist_468639_504518_97558";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(
						this,
						R.array.Radio97558_track_files,
						R.array.Radio97558_track_titles,
						R.array.Radio97558_track_descriptions,
						R.array.Radio97558_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else
		{
			// While a load is running, the flags are computed only on a fresh create; after
			// recreation they come from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97558_track_types,
						R.array.Radio97558_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio97558_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContentLayout);

		Display display
				= ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 means take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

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
		// The scroll offset is saved only while dialog 2 is visible; otherwise onCreate reads the
		// default 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio97558_activity_title));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!(serviceBound) && !(serviceBinding))
		{
			serviceBinding = true;
			Intent broadcastIntent
					= new Intent("com.galravik.unitedkingdomradio.audio.action.START",
					null, this, AudioService.class);
			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(broadcastIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Register to receive messages
		if (audioServiceReceiver == null)
		{
			IntentFilter filter
					= new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register to receive ringtone messages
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

		// Register to receive playlist messages
		if (playlistReceiver == null)
		{
			IntentFilter filter
					= new IntentFilter("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the controls from the service reference left by an earlier binding, if there is
		// one; onServiceConnected redraws after the new binding.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are refreshed: an expanded status triggers a new
		// expansion, a saved one a load with a one-day max age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio97558_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position (and the playlist's state and index) every time the activity
		// leaves the foreground.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is busy.
		if (playlistExpandable && !(Radio97558_PlaylistManager.isBusy(this)))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// The progress updater stops here; onStart starts it again.
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Reset
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// The lookup task and the blinker are stopped before super.onDestroy.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	private void expandPlaylist()
	{
		// Start the service to expand the list and save it as JSON.
		Intent intent
				= new Intent("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio97558_PlaylistManager.class);

		// The expander gets the same path and modes as the non-expandable path in onCreate and is
		// stored through setCurrentPlaylist before the EXPAND intent is sent. The intent carries
		// the resource array ids and file name, with SAVE_AFTER_EXPANDING set.
		Playlist.PlaylistExpander playlistExpander
				= new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio97558/radio_playlist_468639_504518_97558";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();

		Radio97558_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97558_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97558_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97558_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97558_track_types);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97558_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Matches the playlist's position and state with the one the service is playing.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Leaves the service alone when its playlist is a different one. Otherwise it keeps the
		// service's index if that index still points at the service's current item, or else
		// searches newPlaylist by item and then by URI. Example: the playing item was at 5 and
		// sits at 7 in the new list, so indexOf gives 7. The service's playback state is copied,
		// and newPlaylist is installed. With no service playlist, newPlaylist is installed
		// directly.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkState();
				if (!current.equals(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // Track info
			{
				// Fills dialog 2 from the trackInfo fields. Each section's heading, rule and text
				// are hidden when its value is empty. Example: setTrackInfo always empties artist,
				// album and year, so only title, status and description can appear.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
						{
							textView.setText(R.string.track_has_no_title);
						} else
						{
							textView.setText(trackInfoTitle);
						}
					}

					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View hruleView = trackInfoView.findViewById(R.id.artist_line);
					TextView itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.GONE);
						}
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					} else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.VISIBLE);
						}
						if (itemView != null)
						{
							itemView.setText(trackInfoArtist);
							itemView.setVisibility(View.VISIBLE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					hruleView = trackInfoView.findViewById(R.id.album_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.GONE);
						}
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					} else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.VISIBLE);
						}
						if (itemView != null)
						{
							itemView.setText(trackInfoAlbum);
							itemView.setVisibility(View.VISIBLE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					hruleView = trackInfoView.findViewById(R.id.year_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.GONE);
						}
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					} else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.VISIBLE);
						}
						if (itemView != null)
						{
							itemView.setText(trackInfoYear);
							itemView.setVisibility(View.VISIBLE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					hruleView = trackInfoView.findViewById(R.id.shoutcast_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.GONE);
						}
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					} else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.VISIBLE);
						}
						if (itemView != null)
						{
							itemView.setText(trackInfoShoutcast);
							itemView.setVisibility(View.VISIBLE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					hruleView = trackInfoView.findViewById(R.id.description_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.GONE);
						}
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					} else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (hruleView != null)
						{
							hruleView.setVisibility(View.VISIBLE);
						}
						if (itemView != null)
						{
							itemView.setText(trackInfoDescription);
							itemView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// content.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			case 3: // Getting track info
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams are looked up with StreamInfoTask unless the URI failed last
					// time; other items have their tags read by AssetInfoTask or FileInfoTask,
					// which report through Radio97558TrackInfoCallback.
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResolveListener()
							{
								@Override
								public void onResolved(TrackInfo2 trackInfo)
								{
									showTrackInfo(item, trackInfo);
								}

								@Override
								public void onError(String url, int code)
								{
									// A failing uri (codes -1 and -3) is not looked up again; the
									// error toast replaces the progress dialog.
									if ((code == StreamInfoTask.ERROR_REQUEST) || (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE)) lastBadHtml = url;
									pendingTask = null;
									pendingItem = null;
									new Radio97558ToastTask(Radio97558.this).run();
								}
							});
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else
					{
						pendingItem = item;
						// The tags (title, artist, album, year) fill the dialog.
						TrackInfoCallback listener = new Radio97558TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							pendingTask = assetInfoTask;
							try
							{
								String filepath = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// Assets inside a playlist folder are opened at folder/uri;
								// without a folder the URI is used as the asset path.
								String path = ((folder != null) && !("".equals(folder)))
										? folder + "/" + filepath : filepath;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						} else
						{
							FileInfoTask fileInfoTask = new FileInfoTask(listener);
							pendingTask = fileInfoTask;
							fileInfoTask.execute(new String[]{item.uri});
						}
					}
				} else
				{
					// With no item to fetch, the progress dialog is removed through a post, so the
					// removal runs after onPrepareDialog returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Any thread may call this; the dialog work is posted to the main-thread handler, where the
	 * progress dialog is removed, the fields are filled, the scroll is reset and dialog 2 is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		String shoutcast;
		// TrackInfo2.empty() is compared by identity, and it produces the plain title with no
		// stream details.
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
		{
			String NL = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + NL + NL + trackInfo.getSongTitle();
			} else
			{
				trackInfoTitle = item.title;
			}
			int statusRes
					= trackInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			shoutcast = getString(statusRes) + NL
					+ getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners,
					trackInfo.uniqueListeners) + NL
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NL
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NL
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2: // Track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its
				// children. OK and cancel both clear showingTrackInfo.
				trackInfoView
						= inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// The user has canceled
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return (dialog);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					// Play installs this playlist and starts its current index, or index 0 when
					// there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent broadcastIntent
								= new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						broadcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
						startService(broadcastIntent);
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent broadcastIntent
								= new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(broadcastIntent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent broadcastIntent
								= new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(broadcastIntent);
					}
					break;
				}
				case R.id.prev:
				{
					// Previous and next go to the service only when it plays this playlist;
					// otherwise only the highlighted row in the list moves.
					if (isPlayingThisPlaylist())
					{
						Intent broadcastIntent
								= new Intent(audioService.getPrevAction(),
								null, this, audioService.getClass());
						startService(broadcastIntent);
					} else
					{
						// Only move the selection in the list
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent broadcastIntent
								= new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(broadcastIntent);
					} else
					{
						// Only move the selection in the list
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// The toggle reads the stored mode first, so it follows PLAYLIST_MODE rather
					// than the service.
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// for each step.
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
						{
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Create the context popup menu
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (pendingItemIndex != -1))
				{
					setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
				}
			} else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime write-settings check, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		} else
		{
			return (true);
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		// Stores the pending request before the dialog, so onActivityResult can resume it after
		// the user returns from the settings screen.
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Open the system write settings screen
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens this package's entry on the system write-settings screen.
								intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancel
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void savePlaylistFile()
	{
		// Start the manager service to save the file
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.action.SAVE",
				null, this, Radio97558_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97558_playlist.json");

		// The manager receives the playlist through its static holder, so it is set before the
		// SAVE intent is sent.
		Radio97558_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent
				= new Intent("com.galravik.unitedkingdomradio.Radio97558.PlaylistManager.action.LOAD",
				null, this, Radio97558_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97558_playlist.json");
		// The max age is in milliseconds.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding shuffle and repeat modes; the scroll position uses the
		// activity's own getPreferences file instead.
		return (getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE));
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// Order of precedence: stored preference, this playlist's mode, the service's mode, then
		// SEQUENTIAL. Enum.valueOf throws on a stored name that is not a ShuffleMode constant.
		Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				} else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return (shuffleMode);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
		// Unlike the shuffle mode, this never consults the playlist or service: no stored value
		// means OFF.
		return ((storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF);
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the top row when nothing was saved.
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row was fully visible, which is stored as 0. The playlist's playback
			// state and current index are saved with it.
			if (scrollPosition == -1)
			{
				scrollPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", scrollPosition);

					if (playlist != null)
					{
						prefsEditor.putString("playerState",
								playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean hasTelephony()
	{
		// A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
		// counts as none.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager
				= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				// No GSM or CDMA
				hasTelephony = false;
			}
		}
		return (hasTelephony);
	}

	private static boolean isStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only and other states return false.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}
}
