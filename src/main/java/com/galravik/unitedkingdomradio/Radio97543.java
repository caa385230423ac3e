/*
 * Shows one station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with AudioCacheService handling downloads. onCreate either builds the playlist
 * from resource arrays or asks Radio97543_PlaylistManager to load or expand it. The manager
 * answers with local broadcasts, which PlaylistManagerReceiver turns into the playlist field, a
 * synced service playlist and a refreshed adapter. onStart binds the service and registers the
 * receivers, and onStop undoes both, so broadcasts reach the activity only while it is started.
 * Buttons, rows and context menu items become service intents, and AudioServiceReceiver and
 * progressUpdater feed state, title and time back to the control bar.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Handles its own play, pause and stop buttons and is passed into PlaylistAdapter by
 * refreshPlaylistAdapter, so row clicks and row context-menu requests come back here.
 */
public class Radio97543 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultId; the share actions fall back
	 * to this station's name when no track text can be built.
	 */
	int stationId = -1;

	// UI instance state
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only on a fresh launch that did not come from a notification; refreshPlaylistAdapter or
	 * onServiceConnected clears it once both the playlist and the service exist.
	 */
	private boolean autoPlayPending; // start playing the first track when the playback service connects
	/**
	 * Contents of the track-info dialog. They are filled by setStreamTrackInfo or by the
	 * TrackInfoCallback in onPrepareDialog, read when DIALOG_TRACK_INFO is prepared, and written
	 * to the saved state so a recreated activity can show the same dialog without fetching again.
	 * trackInfoScrollY is the scroll offset of the dialog's scroll view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Lookup task started for DIALOG_GETTING_INFO. It is non-null only while a lookup runs, so
	 * cancelling the progress dialog or destroying the activity can cancel it.
	 */
	TrackInfoTask activeTask;
	/**
	 * Item whose info is being fetched. It survives recreation as the "GettingTrackInfo"
	 * parcelable, and onPrepareDialog for DIALOG_GETTING_INFO starts the lookup from it, so a
	 * restored progress dialog resumes the fetch.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose status lookup failed with ERROR_NOT_STATUS_PAGE or
	 * ERROR_REQUEST. While a stream's URI matches it, onPrepareDialog skips the network lookup and
	 * shows the dialog with empty stream info. It is written from the task's onError callback and
	 * kept across recreation.
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * The refresh action item exists only when needRefresh is true at menu creation.
	 * refreshAnimating records an animation that was asked for before the item existed, so
	 * onCreateOptionsMenu can start it later; both flags are kept in the saved state.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefresh;

	private View trackInfoView;

	// non-changing UI elements
	private Playlist playlist;

	private CacheHandle cacheLoadTask;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// persistent UI elements
	private String statusText;
	/**
	 * Control-bar background, set by onToolbarSwatchReady. The two colors below start as
	 * translucent white and are replaced by applyToolbarTheme, either from the toolbar theme or
	 * from a supplied color.
	 */
	private int toolbarColor;
	private int toolbarTextColor = 0xDFFFFFFF; // theme-based value (dark vs. light)
	private int toolbarSwatch = 0xDFFFFFFF; // best readable theme-based swatch color

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The ringtone request that waits on a permission: the action code and the row index, both -1
	 * when nothing waits. They must outlive the permission dialog or the system settings screen,
	 * because the result callbacks carry only a request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionValue = -1;

	/**
	 * Request codes for the storage permission. They equal the context-menu group ids for
	 * ringtone, notification and alarm, so the group id from onContextItemSelected is passed
	 * straight through as the request code and is read back in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; its result arrives in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog and removeDialog. DIALOG_GETTING_INFO is the progress
	 * dialog shown during a lookup, and DIALOG_TRACK_INFO is the result dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	private static final int STREAM_MUSIC = AudioManager.STREAM_MUSIC;

	/**
	 * Replaced in onStart by the stored player type from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private static boolean enabled = true;

	private Toast toast = null;

	/**
	 * serviceBound turns true in onServiceConnected, and bindRequested marks a bindService call
	 * whose connection may not have arrived yet. onStart binds only when both are false, and
	 * onStop unbinds when either is true, so a bind that is still pending is released as well.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Set by cacheConnection. While it is null, the cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Gate the ringtone, notification, alarm and share entries. onCreateItemContextMenu adds each
	 * entry only when its flag is set, and onContextItemSelected checks the flag again before
	 * acting. shareMenuVisible decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private boolean blinkVisible = false;
	/**
	 * Each time BlinkTimer runs the runnable, the time view is set from blinkVisible and the flag
	 * is flipped, so the time text blinks while playback is paused; stopBlinking leaves the view
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable(){ @Override public final void run() { if (currentTimeView != null) { currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible; } } });

	/**
	 * Created with the activity on the UI thread, so runnables posted from task callbacks run on
	 * the thread that may show and remove dialogs.
	 */
	private final Handler uiHandler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only while it is registered: onStart creates and registers it, and
	 * onStop unregisters and clears it.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
	 * -1 means none. It is consumed once the playlist and the service both exist, then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks an
	 * activity being recreated for a configuration change.
	 */
	private boolean configChanging;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text. For example, title "Song", album "A", no genre, year "1999" gives
	 * "Song (A, 1999)". A remote item gets " " plus its URI appended. With no title, only the URI
	 * is used. A non-empty text goes through the listening_to format; an empty one is returned
	 * as it is.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String album = item.album;
				// The item's artist field fills the middle slot inside the parentheses.
				final String genre = item.artist;
				final String year = item.year;

				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotGenre = genre != null && genre.length() > 0;
				boolean gotYear = year != null && year.length() > 0;

				// Only the parts that are present are joined with ", ". For example, title "Song"
				// with album "A" and artist "B" gives "Song (A, B)", and title "Song" with only
				// year "1999" gives "Song (1999)".
				if (gotAlbum || gotGenre || gotYear)
				{
					title += " (";
					if (gotAlbum)
					{
						title += album;

						if (gotGenre)
						{
							title += ", " + genre;
							if (gotYear)
								title += ", " + year;
						}
						else if (gotYear)
							title += ", " + year;
					}
					else if (gotGenre)
					{
						title += genre;
						if (gotYear)
							title += ", " + year;
					}
					else if (gotYear)
						title += year;

					title += ")";
				}

				// Only an item that reports a shareable URI gets its address appended, after one
				// space.
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				text = title;
			}
			else
			{
				// Without a title, the URI is used whether or not hasShareableUri is true.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		// Empty text yields "" rather than the formatted string, so callers can test length() == 0
		// and supply their own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void setRingtoneWithPermission(int permissionType, int index)
	{
		// Stores the request, then runs it at once and clears the pending fields when storage
		// permission is already granted. Otherwise it shows a rationale dialog or asks the system
		// directly. Both paths use permissionType as the request code, and
		// onRequestPermissionsResult finishes the job with pendingPermissionValue.
		pendingPermissionType = permissionType;
		pendingPermissionValue = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Each code maps to a RingtoneManager type. Any other value does nothing but still
			// clears the pending request.
			switch (permissionType)
			{
				case REQUEST_PERMISSION_SET_RINGTONE: setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_PERMISSION_SET_NOTIFICATION: setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_PERMISSION_SET_ALARM: setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_ALARM); break;

				default: break;
			}

			pendingPermissionType = -1;
			pendingPermissionValue = -1;

			return;
		}

		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Ok: prompt user for permission
							ActivityCompat.requestPermissions(Radio97543.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionValue = -1;
							break;
					}
				}
			};

			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionValue = -1;
				}
			};

			showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			return;
		}

		// No explanation needed, we can request the permission.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
	}

	private void loadPlaylist(final long maxAge)
	{
		// Asks the playlist manager service to load the playlist file, passing the given maximum
		// age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
		// PlaylistManagerReceiver expands the playlist from resources in the second case.
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.action.LOAD", null, this, Radio97543_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97543_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/* package*/
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Background pass that reconciles each row's cache record with the files on disk and with
		 * what the audio service is doing. The activity field must be set before execute, because
		 * doInBackground reaches the playlist and both services through it. It returns true when
		 * any record changed, and onPostExecute then redraws the list.
		 */
		Radio97543 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] p1)
		{
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean cacheIsAccessible = NetworkState.isCachingAllowed();
				final boolean loadingIsAllowed = NetworkState.isDownloadAllowed();
				boolean changed = false;

				final AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					// If the service plays another playlist, AudioItem.empty() is used as the
					// comparison item and playingCurrentPlaylist is false, so the current-track
					// updates below are skipped.
					final boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();

					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isItemAvailable(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A completed record whose file is gone, or whose cache may not be
								// read now, is marked incomplete.
								if (cacheItem.completed)
								{
									if (!(cacheIsAccessible && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemCompleted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheIsAccessible && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemCompleted(uri, true);
									else
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

									changed = true;
								}

								final CacheItem.CacheState currentState = cacheItem.state;

								// A queued download is requested again only when downloading is
								// allowed and the item is downloadable and not a live stream.
								if (loadingIsAllowed && currentState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.requestDownload(item.uri);
								}
								else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
								{
									if (!playingCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state, continue
							// skips the change flag for this row.
							if (playingCurrentPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
								else if (audioService.isPaused())
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								else
									continue;

								changed = true;
							}
						}
					}
				}
				else // not playing
				{
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (activity.audioCacheService.isItemAvailable(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.completed)
								{
									if (!(cacheIsAccessible && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemCompleted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) // downloaded single item
								{
									if (cacheIsAccessible && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemCompleted(uri, true);
									else
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}

				result = changed;
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
					result = false;
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// Nothing is redrawn after cancellation, when nothing changed, or when the list view
			// is gone.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask syncTask;

	@Override
	public final void onItemClick(int index)
	{
		// track selected, start playback
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Builds the row menu with the action as group id and the row index as item id, which
		// onContextItemSelected decodes. A row whose item cannot be read gets the generic title
		// and no track-info entry, though the other entries can still be added. The ringtone entry
		// also needs telephony.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				final AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_ITEM_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (ringtoneAllowed)
				{
					if (hasTelephony())
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed)
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

				if (alarmAllowed)
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

				if (shareAllowed)
					menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int id = view.getId();
		// Hands this activity's playlist to the service and starts it at the playlist's current
		// index, or at 0 without a playlist. Player type 3 is set on the service and also sent in
		// the intent.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// Pause and stop go to the service only while it is bound; otherwise the tap is
			// ignored.
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, the service changes the track. Otherwise only
			// the local cursor moves, and the list is redrawn to mark the new current row.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
			// reports.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
			// starts from OFF, so the first tap selects ONE_TRACK.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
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

	/* package*/ static final int CONTEXT_ITEM_ID_SET_RINGTONE = 1;
	/* package*/ static final int CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND = 2;
	/* package*/ static final int CONTEXT_ITEM_ID_SET_ALARM_SOUND = 3;
	/* package*/ static final int CONTEXT_ITEM_ID_SHARE = 4;

	/* package*/ static final int CONTEXT_ITEM_ID_TRACK_INFO = 6;

	/* package*/ static final int CONTEXT_ITEM_ID_PAUSE_AUDIO = 16;
	/* package*/ static final int CONTEXT_ITEM_ID_STOP_AUDIO = 17;
	/* package*/ static final int CONTEXT_ITEM_ID_PAUSE_OR_STOP_AUDIO = 18;

	/* package*/ static final int CONTEXT_ITEM_ID_CACHE_ITEM = 12;
	/* package*/ static final int CONTEXT_ITEM_ID_CACHE_AND_PLAY_ITEM = 11;
	/* package*/ static final int CONTEXT_ITEM_ID_DELETE_CACHE_ITEM = 19;
	/* package*/ static final int CONTEXT_ITEM_ID_CANCEL_DOWNLOAD = 13;
	/* package*/ static final int CONTEXT_ITEM_ID_PLAY_CACHED_ITEM = 14;
	/* package*/ static final int CONTEXT_ITEM_ID_PLAY_DOWNLOADED_ITEM = 15;

	/**
	 * Rows add menu items with the action as group id and the row index as item id (see
	 * onCreateItemContextMenu). An item id of View.NO_ID (-1) therefore carries no row and goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != View.NO_ID)
		{
			boolean result = true;

			// The item id is the row index, as set in onCreateItemContextMenu.
			final int index = id;
			Intent intent;
			switch (item.getGroupId())
			{
				// Both play-from-cache entries start the row as a normal click does.
				case CONTEXT_ITEM_ID_PLAY_CACHED_ITEM:
				case CONTEXT_ITEM_ID_PLAY_DOWNLOADED_ITEM:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Ringtone-type actions need two grants. The write-settings grant comes first,
				// through the settings screen and resumed in onActivityResult, and the storage
				// grant second, through setRingtoneWithPermission. The group id doubles as the
				// request code.
				case CONTEXT_ITEM_ID_SET_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(CONTEXT_ITEM_ID_SET_RINGTONE, id);
						else
							requestWriteSettingsPermission(CONTEXT_ITEM_ID_SET_RINGTONE, id);
					}
					break;

				case CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND, id);
						else
							requestWriteSettingsPermission(CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND, id);
					}
					break;

				case CONTEXT_ITEM_ID_SET_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(CONTEXT_ITEM_ID_SET_ALARM_SOUND, id);
						else
							requestWriteSettingsPermission(CONTEXT_ITEM_ID_SET_ALARM_SOUND, id);
					}
					break;

				// Builds the share text from the row. If buildNowPlayingText yields nothing, the
				// station name fills the listening_to format instead.
				case CONTEXT_ITEM_ID_SHARE:
					if (shareAllowed)
					{
						intent = null;
						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				// Pause and stop act only when the service plays this playlist and the row is its
				// current track; auto-play is turned off before the intent is sent.
				case CONTEXT_ITEM_ID_PAUSE_AUDIO:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case CONTEXT_ITEM_ID_STOP_AUDIO:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// On the current row of the playing playlist this resets playback and clears the
				// row's cached progress. On any other row only the cached progress is cleared, and
				// only when the cache service is bound. The list is redrawn whenever something was
				// cleared.
				case CONTEXT_ITEM_ID_PAUSE_OR_STOP_AUDIO:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();

							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(id), 0);

							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Downloads are requested only for downloadable, non-live items. With the cache
				// service bound the call is direct; otherwise an intent starts the service with
				// auto-play off.
				case CONTEXT_ITEM_ID_CACHE_ITEM:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.requestDownload(audioItem.uri);
							else
							{
								intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Hands the cache service a PendingIntent that starts AudioService on this row
				// once the download finishes. The play intent carries the track index, player
				// type, playlist id, the manager's action prefix, the title and a nested
				// PendingIntent that reloads the playlist file. Each PendingIntent gets its own
				// IdGenerator request code, so the two are kept apart.
				case CONTEXT_ITEM_ID_CACHE_AND_PLAY_ITEM:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							int requestId = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;

							// intent that starts playback once the download is done
							Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);

							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97543_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);

							Intent loadIntent = Radio97543_PlaylistManager.createLoadIntent(this, "Radio97543_playlist.json");
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
							// If the PendingIntent cannot be created, an error toast is shown
							// instead.
							if (autoplayIntent != null)
							{
								// run in auto-play mode
								if (audioCacheService != null)
									audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
								else
								{
									intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
									intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Deleting works without a bound service by starting the cache service with the
				// DELETE action; cancelling a download below does nothing unless the service is
				// bound.
				case CONTEXT_ITEM_ID_DELETE_CACHE_ITEM:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteItem(audioItem.uri);
							else
							{
								intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_ITEM_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;

				case CONTEXT_ITEM_ID_TRACK_INFO:
				{
					// Only records the item and shows the progress dialog; onPrepareDialog for
					// DIALOG_GETTING_INFO starts the actual lookup.
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				}

				default:
					// Group ids not handled here go to the superclass.
					result = super.onContextItemSelected(item);
					break;
			}

			return result;
		}

		return super.onContextItemSelected(item);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2)
	{
		// Final step of a stream lookup. The task fields are cleared at once, and the dialog work
		// is posted to uiHandler so it runs on the UI thread whatever thread calls this. The
		// runnable replaces the progress dialog with the track-info dialog, scrolled to the top.
		activeTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_INFO);

					setStreamTrackInfo(item, trackInfo2);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastError(item.uri);
				}
			});
		}
	}

	private void setStreamTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2)
	{
		// Fills the dialog fields for a live stream. With stream info, the song title goes below
		// the item title after a blank line; for example "Station" and "Tune" give "Station", an
		// empty line, then "Tune". The status block then lists online state, current and unique
		// listeners, peak, maximum and bitrate, one per line. Without info only the item title and
		// description remain, and artist, album and year are always cleared.
		String shoutcastText;
		// != compares references, so only the object that TrackInfo2.empty() returns is treated as
		// empty here.
		if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty())
		{
			final String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle() : item.title;

			// A non-zero status counts as online.
			shoutcastText = getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo2.currentListeners), Integer.valueOf(trackInfo2.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo2.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo2.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo2.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isDifferentFromLastError(String input)
	{
		// True only for a non-null URI that differs from lastErrorHtml, so a null URI counts as
		// not different.
		return (input != null && !input.equals(lastErrorHtml));
	}

	private boolean cacheFileExists(String path)
	{
		// False without the cache service or with a null or empty name; otherwise resolves the
		// name through getItemPath and checks that the file exists.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	private static boolean isSeekEnabled()
	{
		return false;
	}

	private static boolean isTimeEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	private Playlist.RepeatMode getStoredRepeatMode()
	{
		// Falls back to OFF when nothing is stored. A stored name that is not a RepeatMode
		// constant makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = prefs != null ? prefs.getString(PREF_KEY_REPEAT_MODE, null) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	private boolean canWriteSettings()
	{
		// The write-settings grant exists only from API 23; earlier versions report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return android.provider.Settings.System.canWrite(this);

		return true;
	}

	private void requestWriteSettingsPermission(int permissionType, int index)
	{
		// Keeps the request pending and asks, through a confirm dialog, to open the system
		// write-settings page for this package. The page's result comes back to onActivityResult
		// under REQUEST_PERMISSION_WRITE_SETTINGS, which resumes the request if the grant was
		// given.
		pendingPermissionType = permissionType;
		pendingPermissionValue = index;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Ok: show settings page
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionValue = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	// keeps the service playlist in step with a newly loaded one
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkState();
				// A service playlist that is another object but the same playlist by
				// isSamePlaylist has its position carried over. The service's index is kept when
				// it still points at the playing item; otherwise the playing item is searched in
				// the new list, first as an item and then by URI. An unrelated service playlist
				// returns here and stays in place.
				if (!serviceList.equals(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;

					int newIndex = serviceList.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()))
					{
						// find index using item, or by the path of the playing item
						final AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							newIndex = newPlaylist.indexOf(playingItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(playingItem.uri);
						}
						else
							newIndex = -1;
					}

					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				// The new list takes over the service's playback state.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service had no playlist, when its playlist equals the activity's,
			// or after the position was carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void applyToolbarTheme(final int color)
	{
		// A color of -1 means the text color is taken from the toolbar theme. The swatch starts as
		// that text color and becomes the theme's accent color when a toolbar theme exists. The
		// text color then tints the play, pause and stop icons and colors the title and time text.
		if (color == -1)
		{
			final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
		}
		else
			toolbarTextColor = color;

		toolbarSwatch = toolbarTextColor; // may be overridden below
		final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0)
			toolbarSwatch = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);

		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarTextColor);

		final TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(toolbarTextColor);

		final ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(final int translucentColor, final int color)
	{
		// -1 leaves the control-bar background as it is; the text color still goes through
		// applyToolbarTheme.
		if (translucentColor != -1)
		{
			toolbarColor = translucentColor;

			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(color);
	}

	private void showToast(String text)
	{
		// Reuses a single Toast, so repeated mode changes update its text. Null or empty text
		// shows nothing.
		if (text == null || text.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void setRingtoneFromItem(final int index, final int type)
	{
		// Checks in order that external storage is mounted, the row is valid, the item is not a
		// live stream and, for the ringtone type, the device has telephony, with a toast for each
		// failure. SetRingtoneService then gets the item, the playlist folder and the
		// RingtoneManager type, and its result broadcasts reach SetRingtoneReceiver.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(final int type)
	{
		int nameId;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(nameId);
	}

	private void setTimeText(String text)
	{
		// The view is looked up on first use and then cached.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText keeps the last title even when there is no view, for the saved state and for
		// the no_track comparisons in AudioServiceReceiver.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(text);

	}

	private void playTrack(int index)
	{
		// Moves the playlist to the row. If the adapter has an item there and the service exists,
		// the playlist goes to the service and a play intent with the index is sent. Clearing
		// trackTitleView makes updatePlaybackUi look the view up again and write the service's
		// now-playing text. Without a bound connection it binds with the same intent, and
		// onServiceConnected refreshes the UI instead.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Expects recyclerView to be set and its adapter to be a PlaylistAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Radio97543.this, audioService.getClass());
			intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}

	}

	private void updatePlaybackUi()
	{
		// Runs only while the service plays this playlist. With a current track it writes the
		// title when the view was cleared, shows the position or "0:00" for -1, and restarts the
		// one-second progressUpdater chain while playing. removeCallbacks comes first so that a
		// second chain cannot start.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}

	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing flag counts only for this playlist. Play and pause share one spot, and exactly
		// one of them is visible.
		if (playing)
			playing = isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void resetProgress()
	{
		// Resets both the seek bar and the time text to the start.
		if (progressBar == null)
			progressBar = (SeekBar)findViewById(R.id.seekbar);

		if (progressBar != null)
			progressBar.setProgress(0);

		setTimeText("0:00");
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String description)
	{
		// The mode goes to both the activity's and the service's playlist objects, because they
		// can be different objects. It is also stored under PREF_KEY_PLAYLIST_MODE, which
		// getPlaylistMode reads first; commit writes synchronously.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		AudioService service;
		Playlist audioPlaylist = null;

		service = audioService;
		if (service != null)
			audioPlaylist = service.getPlaylist();

		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		// Same pattern for repeat: the service, the local playlist, then PREF_KEY_REPEAT_MODE for
		// getStoredRepeatMode.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by its which argument; back or
		// an outside touch goes to cancelListener.
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Start a background animation of the refresh icon
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else
			refreshAnimating = true; // start once the menu item exists
	}

	/**
	 * Stop an ongoing animation of the refresh icon
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		refreshAnimating = false;
	}

	private static String getAnalyticsEventName()
	{
		// Yields "radio_event" from the lowercased type name.
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97543_activity_title);
	}

	private void expandPlaylist()
	{
		// Rebuilds the playlist from the resource arrays. An empty expander with this station's
		// path, the current shuffle mode and repeat OFF goes to the manager through
		// setCurrentPlaylist. The EXPAND intent then gives the resource ids of files, titles,
		// descriptions and track types and asks for a save afterwards. The refresh animation runs
		// until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97543_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97543/radio_playlist_468639_504518_97543";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio97543_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97543_track_files);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97543_track_titles);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97543_track_descriptions);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97543_track_types);

		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97543_playlist.json");
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter()
	{
		// Creates the adapter on first use, later only swaps its playlist, then restores the saved
		// scroll row.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97543));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScrollPosition();

		// With a playlist and a service it consumes the auto-play request: the launch track first,
		// otherwise the first track when autoPlayPending is set. Playback starts only when the
		// service is stopped, or paused on another playlist, since && binds tighter than ||.
		// Without a service both flags stay set for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			boolean samePlaylist;

			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;

				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Being false, it makes getPlaylistMode fall back to the playlist, the service or SEQUENTIAL
	 * when nothing is stored.
	 */
	static final boolean shuffleAll = false;

	static final String PREFS_NAME = "com.galravik.unitedkingdomradio.AudioActivity";

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Resolution order: stored preference, shuffleAll, the activity's playlist, the service,
		// then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
		SharedPreferences prefs = getAudioPreferences();
		String storedMode = prefs != null ? prefs.getString(PREF_KEY_PLAYLIST_MODE, null) : null;
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : shuffleAll ? Playlist.ShuffleMode.SHUFFLE : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	private void restoreListScrollPosition()
	{
		// Uses the activity's own preferences, a different file from PREFS_NAME, and scrolls to
		// row 0 when nothing was saved.
		SharedPreferences options = getPreferences(MODE_PRIVATE);
		if (options != null)
		{
			int itemIndex = 0;
			itemIndex = options.getInt("listIndex", 0);
			final LinearLayoutManager layoutManager = this.layoutManager;
			if (layoutManager != null)
				layoutManager.scrollToPosition(itemIndex);
		}
	}

	private void saveListState()
	{
		// Saves the first fully visible row, or 0 when no row is fully visible, together with the
		// playlist's playback state and current index.
		final LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null)
		{
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION)
			{
				itemIndex = 0;
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				SharedPreferences.Editor editor = state.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);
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

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// BEGIN BIND TO PlaylistManager

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the manager's result broadcasts for this station.
			final String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it checks the service against
				// the old playlist. A service holding no playlist counts as playing it.
				boolean wasPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					wasPlaying = false;

				// Both modes are read before the swap, so a fallback in getPlaylistMode still uses
				// the old playlist's shuffle mode.
				final Playlist.RepeatMode playlistRepeat = getStoredRepeatMode();
				final Playlist.ShuffleMode playlistShuffle = getPlaylistMode();

				Playlist cachedPlaylist = Radio97543_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null)
				{
					// Repeat mode comes from getStoredRepeatMode and shuffle from
					// getPlaylistMode, overriding whatever the loaded playlist held.
					playlist = cachedPlaylist;

					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// A loaded list is saved back through savePlaylist; in the expand path,
					// expandPlaylist already asked the manager to save through
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist); // for track change
						audioService.playerType = 3;
					}

					isSeekEnabled();
					isTimeEnabled();
					updatePlaybackUi();

					// A paused service restarts the blinking after the UI refresh.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();

					isCacheEnabled();
				}
			}
			else if ("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as PLAYLIST_LOADED, without the save and the UI refresh. The refresh
				// animation stops even when no playlist came back.
				boolean wasPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					wasPlaying = false;

				final Playlist.RepeatMode playlistRepeat = getStoredRepeatMode();
				final Playlist.ShuffleMode playlistShuffle = getPlaylistMode();

				Playlist cachedPlaylist = Radio97543_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null)
				{
					playlist = cachedPlaylist;

					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist); // for track change
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				stopRefreshAnimation();
			}
			else if ("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only ERROR_EXPANDING stops the refresh animation. A status name that is not
					// a PlaylistStatus constant makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							// do nothing
							break;
					}
				}
			}
		}
	}

	// END BIND TO PlaylistManager

	// BEGIN BIND TO AudioService

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service. After the UI refresh, a non-empty
			// service playlist that is the same as ours replaces the activity's playlist, so list
			// and service share one object. A non-empty but different one is left alone, and an
			// empty or missing one is replaced with ours. Then any pending auto-play is consumed
			// with the same rule as refreshPlaylistAdapter.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			isTimeEnabled();
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else // no service playlist
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}

				isCacheEnabled();

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(0);
					autoPlayPending = false;
				}

			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this playlist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title and the pause button at position 0. Stopped resets
				// progress and clears the title unless it already shows no_track. Playing
				// refreshes the UI, which restarts progress. Paused shows play and blinks the
				// time. The list is redrawn after every state.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (progressBar != null)
							progressBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						isSeekEnabled();
						isTimeEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// With a seek bar, the position drives both bar and text; without one, only the
				// text.
				if (progressBar != null)
				{
					final int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}

				isTimeEnabled();
				final int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();
				String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. A non-empty one is blanked while the
				// service is stopped and the title is not already no_track.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);

				setTrackTitle(text);
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
				// Error messages from the service replace the title.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	// END BIND TO AudioService

	// BEGIN BIND TO AudioCacheService

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// On connection, selects "audio_cache.dat" as the active cache, then calls
			// mergeAndDeleteCache with this station's cache file name.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97543_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoadTask = null;
			isCacheEnabled();
		}
	};

	// no GUI changes, only background state changes
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	// END BIND TO AudioCacheService

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service once a second while it plays and stops rescheduling when it does
			// not; a position of -1 shows "0:00". The chain is posted on the seek bar when
			// present, otherwise on the time view, and onStop removes it through the time view.
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getPosition();
					progressBar.setProgress(position);
					if (position != -1)
						setTimeText(formatTime(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					isTimeEnabled();
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(formatTime(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}

		}
	};

	// BEGIN BIND TO SetRingtoneService

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both result actions are received, and neither triggers any handling.
			final String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action))
			{
			}

		}
	}

	// END BIND TO SetRingtoneService

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97543_activity_title);

		// Inflates radio_controls into the stub. NO_ID lets the inflated root keep the id from its
		// layout, and a failed inflation hides the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);

		}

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

		// recyclerView must exist in audio_main, because later code uses it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultId(this);

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Restores track-info and refresh state. A saved pending item means a lookup was
			// interrupted, which also counts as restoring track info.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;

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

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromBackground = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// Launch extras count only on a fresh start, so recreation does not replay the
			// auto-play request; launches marked "fromNotification" also skip auto-play.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromBackground = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null && !fromBackground);

		// no saved playlist. create playlist, or expand if expandable
		if (!Radio97543_PlaylistManager.isLoadingOrExpanding(this))
		{
			// With the manager idle, an expandable playlist is loaded from its file, while a plain
			// one is built at once from the resource arrays and not saved.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97543_track_types, R.array.Radio97543_track_files);
			if (playlistExpandable)
			{
				// mark as pending
				needRefresh = true;

				// Passes a one-day age normally and 0 while track info is shown or being restored.
				final long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// create playlist, but don't need to save to disk
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97543/radio_playlist_468639_504518_97543";
				expander = expander.addTracks(this, R.array.Radio97543_track_files, R.array.Radio97543_track_titles, R.array.Radio97543_track_descriptions, R.array.Radio97543_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// playlist => 0 entries; awaiting refresh
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97543_track_types, R.array.Radio97543_track_files);

			if (Radio97543_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Uses the theme's text color until onToolbarSwatchReady supplies a color.
		applyToolbarTheme(-1);

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/*
	 * Called when the Activity loses focus.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();

		// Clears the flag set in onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}

	@Override
	public void onStart()
	{
		// Binds with a START intent at player type 3 and registers the three receivers on the
		// LocalBroadcastManager; the null checks keep a receiver from being registered twice.
		// updatePlaybackUi then restores the controls, including the progress chain, while the
		// service is playing.
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	/*
	 * Called when you are no longer visible to the user.
	 */
	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds,
		// stops blinking and progress, and unregisters the receivers. Cached views are dropped so
		// that the next start looks them up again.
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio97543_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		stopBlinking();

		// updatePlaybackUi in onStart starts it again while playing.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	private void savePlaylist()
	{
		// The playlist reaches the manager through setCurrentPlaylist, not through the intent,
		// which carries only the file name.
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97543.PlaylistManager.action.SAVE", null, this, Radio97543_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97543_playlist.json");

		Radio97543_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated; onPause clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// back button / options menu support

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share stays as an always-shown action with the share icon, or is removed. The refresh
		// item is kept only while needRefresh is set, and an animation asked for earlier starts
		// now that the item exists.
		if (shareMenuVisible)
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
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)  // Handle item selection
	{
		// A false result passes the item on to the superclass. The shuffle entries apply their
		// mode and still return false.
		boolean result = true;
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				// Only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97543.this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.share:
				// Share text comes from the service's now-playing text in the listening_to format,
				// unless it is the no_track string, plus the current item's URI when shareable.
				// Without a current service track, it is built from the playlist's current row.
				// With nothing built, the station name is used.
				String velipva = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
							velipva = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (velipva.length() > 0)
							velipva += " ";

						velipva += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						velipva = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (velipva.length() == 0)
					velipva = getString(R.string.listening_to, StationNames.getName(this, stationId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, velipva);

				startActivity(intent);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running lookup and drops the pending item and the service reference before
		// super runs.
		if (activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Managed dialogs are built once per id. Cancelling the progress dialog cancels the lookup
		// and removes the dialog so that it is rebuilt next time. OK or cancel on the info dialog
		// clears showingTrackInfo, which the saved state records.
		switch (id)
		{
			case DIALOG_GETTING_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (activeTask != null)
						{
							activeTask.cancel(true);

							activeTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});

				dialog = progress;

				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater infater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = infater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown together when its field is
				// non-empty and hidden together otherwise; an empty title shows
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting delays the scroll until the view has laid out its
								// content, so the restored offset can be reached.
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
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

				}
				break;

			case DIALOG_GETTING_INFO:
			{
				// Starts the lookup for pendingItem. Live streams use StreamInfoTask, unless the
				// URI failed before, in which case the dialog shows at once with empty stream
				// info. Assets use AssetInfoTask and other files FileInfoTask, with one callback
				// that fills the fields and shows the info dialog.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastError(item.uri))
						{
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResolveListener()
							{
								@Override
								public void onResolved(TrackInfo2 result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String url, int code)
								{
									// Only these two codes mark the URI, so any other failure is
									// retried on the next request.
									if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
										lastErrorHtml = url;
									activeTask = null;
									pendingItem = null;
									new Radio97543ToastTask(Radio97543.this).run();
								}
							});
							activeTask = task;
							task.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, TrackInfo2.empty());
					}
					else
					{
						final TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo trackInfo)
							{

								activeTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_INFO);

								trackInfoTitle = item.title;
								trackInfoAlbum = (trackInfo != null && trackInfo.album != null) ? trackInfo.album : "";
								trackInfoArtist = (trackInfo != null && trackInfo.artist != null) ? trackInfo.artist : "";
								trackInfoYear = (trackInfo != null && trackInfo.year != null) ? trackInfo.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;

								trackInfoScrollY = 0;
								showingTrackInfo = true;

								showDialog(DIALOG_TRACK_INFO);
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							activeTask = task;
							try
							{
								// Asset names are relative to the playlist folder when one is set;
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								String filename = item.uri;
								String dirName = playlist != null ? playlist.folder : null;
								if (dirName != null && !"".equals(dirName))
								{
									filename = dirName + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the dialog still shows, with
								// only the title and description.
								e.printStackTrace();
								activeTask = null;
								pendingItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_INFO);

											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;

											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							FileInfoTask task = new FileInfoTask(listener);
							activeTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// With no item, the progress dialog is removed through a posted runnable.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, a granted write-settings permission continues with
		// the storage step for the saved request; without the grant the request is dropped.
		switch (requestCode)
		{
			case REQUEST_PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionValue != -1)
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionValue);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionValue = -1;
				}

				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the stored action type, and the row comes from
		// pendingPermissionValue. The pending request is cleared after any result, granted or not.
		switch (requestCode)
		{
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_PERMISSION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionValue = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, ads are refreshed first. An EXPANDED status re-expands from
		// resources, and a SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio97543_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);

		}
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device counts as having telephony; otherwise its phone
		// type must not be PHONE_TYPE_NONE.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}


}
