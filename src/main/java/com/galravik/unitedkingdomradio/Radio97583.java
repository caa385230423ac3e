/*
 * Shows one radio station's playlist in a list with play, pause, stop, previous and next controls,
 * and keeps that list in step with a bound playback service and an audio cache service. A
 * playlist-manager service loads, expands and saves the list; its replies come in as local
 * broadcasts that PlaylistManagerReceiver handles by swapping in the new list, pushing it to the
 * playback service through syncServicePlaylist and redrawing through refreshList. Playback
 * broadcasts and a one-second progress runnable drive the title, time text, seek bar and
 * play/pause buttons. onStart binds the service and registers the receivers, and onStop undoes
 * both and saves the list. Row context-menu actions run through a write-settings and
 * storage-permission flow, remembered in pendingType and pendingIndex, before a ringtone is set,
 * and the track-info dialogs run background info tasks whose callbacks post their results back
 * through the handler.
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

public class Radio97583 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	/**
	 * Intent extra names for the track position and the player type. PLAYER_STREAM is the player
	 * type that this activity writes into both intents and audioService.playerType each time it
	 * hands the service a playlist.
	 */
	private static final String TRACK_INDEX = "com.galravik.unitedkingdomradio.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.galravik.unitedkingdomradio.extra.PLAYER_TYPE";
	private static final int PLAYER_STREAM = 3;

	/**
	 * The same string as the platform's external-storage write permission. ensureStorageThenSet
	 * checks it and requests it before a ringtone, notification or alarm sound is set.
	 */
	private static final String PERMISSION_WRITE_EXTERNAL_STORAGE =
		"android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * pending ringtone request once the user has granted access.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the legacy managed dialogs. showDialog leads to onCreateDialog and then
	 * onPrepareDialog: 2 is the finished track-info dialog and 3 is the progress dialog shown
	 * while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these groups and
	 * uses the row position as the item id, and onContextItemSelected dispatches on the group. The
	 * values 1 to 3 also serve as pendingType and as the permission request code, so
	 * onRequestPermissionsResult can map them back to a ringtone type.
	 */
	private static final int CONTEXT_MENU_RINGTONE_ITEM = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_ITEM = 2;
	private static final int CONTEXT_MENU_ALARM_ITEM = 3;
	private static final int CONTEXT_MENU_SHARE_ITEM = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_ITEM = 6;

	/**
	 * Keys in the activity's own preferences: the first fully visible row, plus the playlist's
	 * playback state and current index, which saveListIndex writes on each pause.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Keys for onSaveInstanceState and onCreate. They carry the track-info dialog's contents, its
	 * scroll offset and the item still being queried, so an open or pending dialog survives a
	 * configuration change.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	/**
	 * File the playlist manager loads the list from and saves it to. The *_RES_ID extras pass the
	 * resource ids of the track arrays that an EXPAND request builds the list from.
	 */
	private static final String FILENAME = "Radio97583_playlist.json";
	private static final String FILES_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILENAME_KEY =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";

	/**
	 * State keys for the refresh spinner, whether the menu keeps a refresh item, whether the list
	 * comes from the manager, and the last title text.
	 */
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Launch-intent extra naming a track to start at once. onCreate reads it only on a fresh
	 * start, so a rotation does not replay the track.
	 */
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

	/**
	 * One second drives the progress ticks. One day is 24 × 60 × 60 × 1000 = 86,400,000 ms and is
	 * the maximum age passed when a saved playlist file is loaded.
	 */
	private static final long MILLISECS_PER_SECOND = 1000L;
	private static final long MILLISECS_PER_DAY = 86400000L;

	// Updates the cache state of every playlist item in the background.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services the task reads. It must be set before execute,
		 * because doInBackground dereferences it first thing.
		 */
		Radio97583 activity;

		/**
		 * Receives the Boolean from doInBackground and redraws the rows only when some cache state
		 * changed and the task was not cancelled, so an idle pass costs no list rebind.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Reconciles each row's cache record with what is on disk and, when the playback service
		 * is bound, with what the service is doing. It returns true if any record was changed.
		 * Cancellation is checked on each loop pass, so onStop can stop a long run part-way.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both flags are read once per run. A completed download counts as valid only
				// while caching is allowed and its file still exists.
				boolean networkAvailable = NetworkState.isCachingAllowed();
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service is playing a different list, the current track is taken
					// from AudioItem.empty(), and the state updates at the end of the loop are
					// also guarded by onList.
					boolean onList =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = onList ? activity.audioService.getCurrentItem() :
													  AudioItem.empty();
					int playlistSize = activity.playlist.size();

					// Items that come back null are skipped. Rows without a cache record still
					// reach the playback-state step below.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String id = item.uri;
						boolean currentItem = item.isSameTrack(currentTrack);

						if (activity.audioCacheService.isItemAvailable(id)) {
							CacheItem cacheItem =
								activity.audioCacheService.getItem(id);

							// A completed record whose file is gone, or whose caching is not
							// allowed, loses its completed mark. A record left in DOWNLOADED
							// without the mark becomes completed if the file is present and
							// otherwise drops back to NONE; either way it counts as a change.
							if (cacheItem.completed) {
								if (!(networkAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemCompleted(id, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemCompleted(id, true);
								} else {
									activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// The state is read from the CacheItem fetched above, after any of the
							// updates just made.
							CacheItem.CacheState itemState = cacheItem.state;

							// Queued items start downloading only when auto-download is allowed,
							// and only for items that are downloadable and not live streams.
							if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(item.uri);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
									   (!onList || !currentItem)) {
								activity.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track gets its state from the service: STREAMING
						// or PLAYING while playing, PAUSED when paused. In any other service state
						// the row is left as it is and the loop moves on.
						if (onList && currentItem) {
							CacheItem.CacheState newState;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}

								newState = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setItemState(id, newState);
							changed = true;
						}
					}
				} else {
					// With no playback service bound, only the completed-versus-file checks run.
					// continue skips rows that are already consistent, so only real changes set
					// the flag.
					int playlistSize = activity.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String id = item.uri;

						if (activity.audioCacheService.isItemAvailable(id)) {
							CacheItem cacheItem =
								activity.audioCacheService.getItem(id);

							if (cacheItem.completed) {
								if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}

								activity.audioCacheService.setItemCompleted(id, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (networkAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemCompleted(id, true);
								} else {
									activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97583_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds "title (album, artist, shoutcast)", leaving out empty parts, then adds a space and
	 * the uri when the item has one. Example: title "T" and artist "B", with no album, shoutcast
	 * or url, give "T (B)". An item without a title falls back to its uri. A non-empty result is
	 * wrapped by listening_to; an item without title and uri gives "".
	 */
	private String describeTrack(AudioItem item) {
		// Example with album "A", artist "B" and year "C": the result is "title (A, B, C)". With
		// only the year it is "title (C)". With none of them the parentheses are left out.
		String result = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				// The third part of the parentheses comes from the item's year field, named
				// shoutcast here.
				String shoutcast = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

				if (hasAlbum || hasArtist || hasShoutcast) {
					String text = title + " (";

					if (hasAlbum) {
						text += album;

						if (hasArtist) {
							text += ", " + artist;
						}

						if (hasShoutcast) {
							text += ", " + shoutcast;
						}
					} else if (hasArtist) {
						text += artist;

						if (hasShoutcast) {
							text += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						text += shoutcast;
					}

					text += ")";
					title = text;
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				result = title;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		// The result is wrapped in the listening_to string only when there is something to say.
		// Callers test for "" to fall back to the station name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than the given
	 * number of milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver. onCreate passes one day, or 0 while a track-info dialog is being
	 * restored.
	 */
	private void requestPlaylistLoad(long freshness) {
		Intent serviceIntent =
			new Intent("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.action.LOAD", null,
					   this, Radio97583_PlaylistManager.class);
		serviceIntent.putExtra(FILENAME_KEY, FILENAME);
		serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
							   freshness);
		startService(serviceIntent);
	}

	/**
	 * The item whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, and onPrepareDialog reads it to start a task. It is cleared when the info is shown,
	 * cancelled or fails, and it is saved in the instance state so the query restarts after
	 * rotation.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * A stream uri equal to this value skips the stream query, and the info dialog opens with
	 * empty results. It is volatile so a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Records the request in pendingType and pendingIndex, then makes sure the storage-write
	 * permission is held. If it is missing, the request goes to the system, after a rationale
	 * dialog when one is due, and onRequestPermissionsResult finishes the job from pendingIndex.
	 * Otherwise the ringtone is set at once: type 1 is ringtone, 2 is notification and 3 is alarm.
	 * For example, (2, 5) with the permission granted calls setRingtone(5, TYPE_NOTIFICATION).
	 */
	private void ensureStorageThenSet(int requestType, int position) {
		pendingType = requestType;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(this,
									  PERMISSION_WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
										   PERMISSION_WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
											new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only OK asks for the permission, using pendingType as the request code
						// so the result maps back to the ringtone type. Cancel, other buttons and
						// dismissing the dialog clear the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio97583.this,
										new String[] {PERMISSION_WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							}

							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});

				// Returning here keeps pendingType and pendingIndex set for the permission
				// callback.
				return;
			}

			ActivityCompat.requestPermissions(this,
									 new String[] {PERMISSION_WRITE_EXTERNAL_STORAGE},
									 requestType);
			return;
		}

		switch (requestType) {
			case 1: {
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			default: {
				break;
			}
		}

		// The request is finished, so the pending values are cleared.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Since Android M, writing system settings needs a grant the user gives on a settings screen.
	 * OK opens that screen for this package, and onActivityResult with REQUEST_WRITE_SETTINGS
	 * checks the grant and continues with ensureStorageThenSet. Cancel, other buttons and
	 * dismissal clear the pending request.
	 */
	private void requestWriteSettings(int requestType, int position) {
		pendingType = requestType;
		pendingIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					default: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending ringtone request: the type (1 to 3) and the row position, or -1 when there is
	 * none. It is shared by the dialogs, onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
	 * instance of the same playlist, so that both sides share one object.
	 */
	private Playlist playlist;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Taken from the binder in onServiceConnected. It is null before that and after onDestroy, so
	 * every use is null-checked.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheHandle cacheHandle;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * -1 until onCreate fills in the default station. It is used for the share text when no track
	 * can be described.
	 */
	int stationId = -1;

	protected LinearLayoutManager layoutManager;
	private int toolbarSwatch;
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;

	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
	 * remembers that the spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * show it.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	int trackInfoScrollY;

	/**
	 * serviceBinding is true from the bindService call until onStop. Together with serviceBound it
	 * stops onStart from binding twice and lets onStop unbind a connection that has not arrived
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * autoPlayTrack is an explicit track from the launch intent, or -1. autoPlayPending asks for
	 * track 0 on a fresh launch not started from the notification. Whichever of refreshList or
	 * onServiceConnected first has both the playlist and the service uses them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	private SeekBar seekBar;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	private boolean retainingConfig;

	/**
	 * These flags gate the context-menu entries and actions. With these initial values only the
	 * track-info and share entries are added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private int rotation = -1;

	/**
	 * Created when the activity is constructed, so the runnables posted from info-task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The last text given to setTrackTitle. It is saved across rotation and compared with the
	 * no_track string when deciding whether to clear the title.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playback service's local broadcasts, and ignores all of them unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
					intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);
				// The STATE extra must hold the name of a PlaybackState constant, because
				// Enum.valueOf throws for any other string.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// A track is starting: show its now-playing text and the pause button, stop
					// any blinking and reset the time to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					// The title is cleared after a stop unless it already shows the no_track text.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						syncUiWithService();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					// When paused, the play button comes back and the time text starts blinking.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}

					default: {
						break;
					}
				}

				// Rows are redrawn after any state change so each row's indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
						intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position =
						intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
					intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						   audioService.getState() == AudioService.PlaybackState.Stopped &&
						   statusText != null &&
						   !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if (!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action) &&
					   "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
				String message =
					intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Each timer tick flips the time text between visible and invisible. stopBlink stops the timer
	 * and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles the playlist manager's replies for this station.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced, against the old playlist: the service takes
				// the new list if it holds none or holds this same playlist.
				boolean onService =
					(audioService != null &&
					 (audioService.getPlaylist() == null ||
					  audioService.getPlaylist().isSamePlaylist(playlist)));
				// Every newly delivered list gets the repeat mode from getRepeatMode and the
				// shuffle mode from getPlaylistMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio97583_PlaylistManager.getLoadedPlaylist();

				// A null list from the manager leaves the current one untouched. Otherwise the
				// service's current track is carried over first, then the rows are rebuilt, and
				// the list is written back to the file.
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylistFile();

					if (onService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_STREAM;
					}

					syncUiWithService();

					// A paused service on this list brings back the blinking time that the list
					// rebuild does not restore.
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean onService =
					(audioService != null &&
					 (audioService.getPlaylist() == null ||
					  audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio97583_PlaylistManager.getLoadedPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (onService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_STREAM;
					}
				}

				hideRefreshAction();
			} else if (!"com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					   "com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName =
					intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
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
	 * Updates the seek bar and time once a second, and reposts itself on the seek bar's or time
	 * view's queue only while the service is playing. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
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
						seekBar.postDelayed(this, MILLISECS_PER_SECOND);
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
					timeCurrentView.postDelayed(this, MILLISECS_PER_SECOND);
				}
			}
		}
	};

	/**
	 * The info task now running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True for a non-null uri that differs from lastBadHtml. A null uri gives false.
	 */
	private boolean isNotLastBad(String streamUrl) {
		return streamUrl != null && !streamUrl.equals(lastBadHtml);
	}

	/**
	 * True only with the cache service bound and a non-empty file name whose path, as the cache
	 * service builds it, exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Called when an info task finishes, possibly off the UI thread. It clears the task fields at
	 * once and posts the dialog work to the handler, which replaces the progress dialog with the
	 * info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. Example: item title "A" with a song title "B"
	 * gives "A", two line separators, then "B". With results, the online block has five lines:
	 * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
	 * set to empty, which hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackResult) {
		String onlineInfo;

		// The comparison with TrackInfo2.empty() is by reference, so only that exact object counts
		// as no result.
		if (trackResult != null && trackResult != TrackInfo2.empty()) {
			String breakString = System.getProperty("line.separator");

			if (trackResult.getSongTitle().length() > 0) {
				trackInfoTitle =
					item.title + breakString + breakString + trackResult.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			onlineInfo =
				getString(trackResult.status != 0 ? R.string.metadata_status_online :
													R.string.metadata_status_offline) + breakString +
				getString(R.string.metadata_current_listeners,
						  Integer.valueOf(trackResult.currentListeners),
						  Integer.valueOf(trackResult.uniqueListeners)) + breakString +
				getString(R.string.metadata_peak_listeners,
						  Integer.valueOf(trackResult.peakListeners)) + breakString +
				getString(R.string.metadata_max_listeners,
						  Integer.valueOf(trackResult.maxListeners)) + breakString +
				getString(R.string.metadata_bitrate,
						  Integer.valueOf(trackResult.bitrate));
		} else {
			trackInfoTitle = item.title;
			onlineInfo = "";
		}

		trackInfoShoutcast = onlineInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The stored preference is used first; without one the playlist or the service decides.
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (storedMode != null) {
			// A stored name that matches no ShuffleMode constant makes valueOf throw.
			result = Playlist.ShuffleMode.valueOf(storedMode);
		}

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
	 * Returns the stored repeat mode, or OFF when none is stored. An unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * The list goes to the manager through its static setLoadedPlaylist, not through the intent,
	 * so it must be set before the SAVE request starts.
	 */
	private void savePlaylistFile() {
		Intent saveIntent =
			new Intent("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.action.SAVE", null,
					   this, Radio97583_PlaylistManager.class);
		saveIntent.putExtra(FILENAME_KEY, FILENAME);
		Radio97583_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Installs newList in the service while keeping the service's place in it. When the service
	 * holds a different instance of the same playlist, its current track is found in newList,
	 * first by item, then by uri, and made current there. Example: the service is on index 4 and
	 * that item is still its current item, so newList.setCurrentIndex(4) runs if 4 is valid. A
	 * service holding a different playlist is left untouched. With no service or a null list,
	 * nothing happens.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.checkState();

				// The comparison is with the field playlist, which callers have already set to
				// newList.
				if (!serviceList.equals((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}

					int serviceTrack = serviceList.getCurrentIndex();

					if (serviceTrack == -1 ||
						!AudioItem.areSame(serviceList.getItem(serviceTrack),
										   audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {
							serviceTrack = newList.indexOf(serviceItem);

							if (serviceTrack == -1) {
								serviceTrack = newList.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceTrack = -1;
						}
					}

					if (newList.isValidIndex(serviceTrack)) {
						newList.setCurrentIndex(serviceTrack);
					}
				}

				// The service's playback state is copied whenever it holds any list, so the rows
				// show the right state at once.
				newList.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = PLAYER_STREAM;
		}
	}

	/**
	 * Applies the repeat mode to the service and to the list, then stores it with a synchronous
	 * commit so the next getRepeatMode reads it. A toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on both this list and the service's list, which can be separate objects, then
	 * stores it for getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist serviceList = null;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String text) {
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

	/**
	 * A color of -1 means the text color is read from the toolbar theme attribute; if that
	 * attribute is absent, themeColor keeps its previous value. The resulting color tints the
	 * play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (accentThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentThemeId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		themeAccentColor = themeColor;
		int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (accentThemeId != 0) {
			themeAccentColor =
				ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentThemeId), themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView =
			(TextView) findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}

		TextView timeView =
			(TextView) findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);

		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order, each with its own toast: storage mounted, playlist present, valid
	 * row with an item, not a live stream, and a phone radio when the type is a ringtone. Only
	 * then does SetRingtoneService receive the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
								   getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
						   Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_live_stream,
								   getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						   Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent =
			new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
							   playlist.folder);
		serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
							   ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Before Android M there is no runtime grant for writing settings, so the answer is true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * When the menu is not built yet, the spinner request is remembered so onCreateOptionsMenu can
	 * show it.
	 */
	private void showRefreshAction() {
		boolean pending;

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}

		startProgressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Scrolls back to the row stored by saveListIndex, or to row 0 when none is stored.
	 */
	private void restoreListIndex() {
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise only swaps its playlist, then restores
	 * the scroll position. Autoplay runs only once both the list and the service exist; otherwise
	 * the flags wait for onServiceConnected. Example: autoPlayTrack 2 with the service stopped
	 * plays track 2, and the track is then reset to -1. Track 0 is played for autoPlayPending only
	 * when no explicit track was given.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
														R.layout.audio_list_row_radio97583));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay does not interrupt a service that is playing, or one paused on this
				// same list.
				if (audioService.isStopped() ||
					audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean playingThisPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					audioService.isPaused() && !playingThisPlaylist) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file for the repeat and shuffle modes, separate from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, with -1 (NO_POSITION) stored as 0, and the playlist's
	 * playback state and current index, all in one commit.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void stopBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Looks up the seek bar again if onStop dropped it, then shows position 0 and 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * True only when the service is bound, a list is loaded and the service's list is the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Moves the list to the row and sends the service a play request with the index. It needs
	 * recyclerView set and the service bound, and returns quietly when the service or the item is
	 * missing. Dropping trackTitleView makes the next syncUiWithService look the view up again and
	 * read the new now-playing text. While unbound, the play intent is also bound, and the
	 * connection callback then syncs the UI.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_STREAM;
		audioService.setAutoPlay(false);
		Intent intent =
			new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(TRACK_INDEX, position);
		startService(intent);
		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncUiWithService();
		}
	}

	/**
	 * True only while external storage is mounted read-write.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A missing TelephonyManager counts as available. A device reporting PHONE_TYPE_NONE cannot
	 * take a ringtone, so that entry and action are refused.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored later.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Does nothing unless the service is playing this list. The title is refreshed only when
	 * trackTitleView is null. Pending progress ticks are removed before a new one is posted, so
	 * repeated calls keep a single one-second loop.
	 */
	void syncUiWithService() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int time = audioService.getPosition();
			setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, MILLISECS_PER_SECOND);
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Sets an empty list built from the expander as the manager's loaded playlist, then asks the
	 * manager to build the tracks from the resource arrays named in the extras and save the file
	 * afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
			new Intent("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.action.EXPAND", null,
					   getApplicationContext(), Radio97583_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio97583/radio_playlist_468639_504518_97583";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio97583_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra(FILES_RES_ID,
							  R.array.Radio97583_track_files);
		expandIntent.putExtra(TITLES_RES_ID,
							  R.array.Radio97583_track_titles);
		expandIntent.putExtra(DESCRIPTIONS_RES_ID,
							  R.array.Radio97583_track_descriptions);
		expandIntent.putExtra(TRACK_TYPES_RES_ID,
							  R.array.Radio97583_track_types);
		expandIntent.putExtra(FILENAME_KEY, FILENAME);
		expandIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							  true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Pause is shown only while playing this list; of the buttons found, play is hidden exactly
	 * when pause is shown. Buttons are looked up on demand because onCreate may run before the
	 * controls exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * After connecting, the UI is synced and a paused service resumes blinking. If the service
	 * already has a non-empty copy of this playlist, the activity adopts that object, so both
	 * share one current index and state. If the service has no list or an empty one, it is given
	 * this one.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			syncUiWithService();

			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = PLAYER_STREAM;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_STREAM;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent takes precedence over the default of
				// track 0, and the return keeps both from running. As in refreshList, autoplay runs
				// only when the service is stopped, or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped() ||
					audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}

					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioService is kept, so later calls still reach the object until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service switches to the shared cache file, then folds this
	 * station's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio97583_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * The item id carries the row position and the group picks the action. Unknown groups and an
	 * id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		// Track info only records the item and opens the progress dialog; onPrepareDialog starts
		// the matching info task.
		if (group == CONTEXT_MENU_TRACK_INFO_ITEM) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (group) {
			// For each sound type, the write-settings grant is checked first and the storage
			// permission second. If the grant is missing, requestWriteSettings asks for it and the
			// flow resumes from onActivityResult.
			case CONTEXT_MENU_RINGTONE_ITEM: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSet(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}

				break;
			}

			case CONTEXT_MENU_NOTIFICATION_ITEM: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSet(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}

				break;
			}

			case CONTEXT_MENU_ALARM_ITEM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSet(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}

				break;
			}

			// The share text describes the row's track, falling back to the station name when the
			// track gives nothing.
			case CONTEXT_MENU_SHARE_ITEM: {
				if (shareAllowed) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							String text = describeTrack(audioItem);

							if (text.length() == 0) {
								text = getString(R.string.listening_to,
												 StationNames.getName(this, stationId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}

				break;
			}

			// Download, then play. The play request becomes an immutable PendingIntent carrying
			// the position, the player type, the playlist id, the manager prefix, the title and a
			// second PendingIntent that reloads the playlist file. The download request carries it
			// to the cache service, by a direct call when bound and by an intent otherwise. The
			// two PendingIntents get separate request codes from IdGenerator so that neither
			// matches and replaces the other.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent =
							new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null,
									   this, AudioService.class);
						playIntent.putExtra(TRACK_INDEX, position);
						playIntent.putExtra(PLAYER_TYPE, PLAYER_STREAM);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
												currentPlaylist.id);
						}

						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
											Radio97583_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
						}

						Intent loadIntent = Radio97583_PlaylistManager.createLoadIntent(this, FILENAME);
						playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoplayIntent =
							PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent =
									new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
											   null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
														audioItem.uri);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
														true);
								downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
														autoplayIntent);
								startService(downloadIntent);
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
			}

			// Download only, for downloadable items that are not live streams: a direct call when
			// bound, otherwise a DOWNLOAD intent with autoplay off.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent =
								new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
										   null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
													audioItem.uri);
							downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
													false);
							startService(downloadIntent);
						} else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}

				break;
			}

			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the row is the service's current track on this same
			// playlist; otherwise the selection is consumed with no effect.
			case 16: {
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_STREAM;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case 17: {
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_STREAM;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// Restarting the current track resets the service's playback and, when bound, its
			// saved progress. Any other row only has its saved progress set to 0. The rows are
			// redrawn only if something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = PLAYER_STREAM;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Deletes the cached copy, by a direct call when bound and by a DELETE intent
			// otherwise.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent =
								new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
										   null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
												  audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When returning from the write-settings screen with access granted, the saved request
		// goes on to the storage-permission step. Without access it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					ensureStorageThenSet(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the pendingType values, so the code selects the ringtone type and
	 * pendingIndex selects the row. The pending request is cleared after any result, including
	 * codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
												 grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog each time it is shown. Each optional section, made of a heading, a
		// divider line and the text, is shown only when its field is non-empty. The title falls
		// back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText =
				(TextView) trackInfoView.findViewById(R.id.title_text);

			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								  trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingView =
				trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView =
				(TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}

				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}

				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}

				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}

				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView =
				trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView =
				(TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}

				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}

				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}

				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}

				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView =
				trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView =
				(TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}

				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}

				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}

				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}

				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView =
				trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView =
				(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}

				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}

				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView =
				trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView =
				trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView =
				(TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}

				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
						(ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Posted so the saved scroll offset is applied after the dialog has laid
						// out its text.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}

				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for the pending item. Live streams use a stream query, unless the
			// uri matches lastBadHtml, in which case the empty info is shown at once. Bundled
			// assets are read through a file descriptor. Anything else is read from its uri.
			final AudioItem item = pendingTrackInfoItem;

			// Without an item there is nothing to fetch. The removal is posted because a dialog
			// cannot be removed while it is being prepared.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}

				return;
			}

			if (item.type.isLiveStream()) {
				if (isNotLastBad(item.uri)) {
					pendingTrackInfoItem = item;
					StreamInfoTask streamTask = new StreamInfoTask(new Radio97583StreamInfoListener(this, item));
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {item.uri});
					return;
				}

				showTrackInfo(item, TrackInfo2.empty());
				return;
			}

			pendingTrackInfoItem = item;
			TrackInfoCallback listener = new Radio97583TrackInfoCallback(this, item);

			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;

				try {
					String fileName = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Assets sit under the playlist folder when there is one. Example: folder "f"
					// and uri "a.mp3" open "f/a.mp3"; with no folder, "a.mp3" is opened.
					String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
					assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
				} catch (IOException e) {
					// If the asset cannot be opened, the pending query is dropped and the progress
					// dialog is removed.
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackInfoItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				return;
			}

			FileInfoTask uriTask = new FileInfoTask(listener);
			trackInfoTask = uriTask;
			uriTask.execute(new String[] {item.uri});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The inflated view is kept in trackInfoView, because onPrepareDialog and
		// onSaveInstanceState read it. Both OK and cancel clear showingTrackInfo, so the dialog is
		// not restored after rotation.
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
															  null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface,
											  int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task, so its result is never
			// shown.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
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

		// The refresh item is kept only for a manager-loaded list. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Invalid positions get no menu. The ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO_ITEM, position, 0,
					 R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && isPhoneAvailable()) {
			menu.add(CONTEXT_MENU_RINGTONE_ITEM, position, 0,
					 R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_NOTIFICATION_ITEM, position, 0,
					 R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_ALARM_ITEM, position, 0,
					 R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0,
					 R.string.audio_context_menu_share);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " +
												   ringtoneType);
			}
		}

		return getString(resId);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running info task is cancelled and the service reference dropped, so no late callback
	 * reaches a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When coming back to a manager-loaded list, an EXPANDED status triggers a new expansion and a
	 * SAVED status reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97583_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				result = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// The scroll position is saved before expanding, so refreshList can return to it when
			// the new list arrives.
			case R.id.refresh: {
				result = true;
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// The repeat items count as handled only with a list loaded. The shuffle items leave
			// result false, so the superclass also sees them.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;
			}

			case R.id.share: {
				result = true;
				String text = "";

				// Example: now-playing text "X" and a shareable uri "u" give listening_to("X")
				// followed by " u". Without a current track in the service, the list's current
				// item is described instead. With neither, the station name is used.
				if (audioService != null &&
					audioService.hasCurrentTrack()) {
					String name = audioService.getNowPlayingText();

					if (name != null && name.length() > 0 &&
						!name.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, name);
					}

					AudioItem trackItem = audioService.getCurrentItem();

					if (trackItem != null && trackItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += trackItem.uri;
					}
				} else if (playlist != null &&
						   playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
									 StationNames.getName(this, stationId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				result = true;

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			default: {
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll offset is read only while the info dialog is showing; otherwise the last stored
	 * offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY,
								   pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY,
								trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY,
						   trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY,
						   trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY,
						   trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY,
						   trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY,
						   trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY,
						   trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY,
							startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY,
							needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY,
							playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list position and playback state are saved each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service unless already bound or binding, and registers the three
	 * receivers with the local broadcast manager, which onCreate must set up first. Each receiver
	 * is created only when null, and onStop sets it back to null, so each start registers it once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
				new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
						   AudioService.class);
			intent.putExtra(PLAYER_TYPE, PLAYER_STREAM);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.unitedkingdomradio.Radio97583.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncUiWithService();
	}

	/**
	 * Saves a manager-loaded list unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds even a binding still in progress and unregisters the
	 * receivers. View references are dropped, to be looked up again on the next start, and the
	 * progress ticks, the blinking and the spinner are stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
			!Radio97583_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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

		trackTitleView = null;
		seekBar = null;

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		stopBlink();
		hideRefreshAction();
	}

	/**
	 * Inflates the controls, wires the buttons and list, and restores the dialog and refresh state
	 * from a saved bundle. It then gets the playlist: when the manager is idle, a manager-backed
	 * list is requested from the file and a fixed list is built at once from the resource arrays.
	 * When the manager is busy, it waits for its broadcast and shows the spinner during an
	 * expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97583_activity_title);
		ViewStub viewStub =
			(ViewStub) findViewById(R.id.music_controls);

		// The control layout is swapped into the stub and given no inflated id, so lookups in the
		// controls use their own view ids.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		recyclerView =
			(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		boolean showingAnyTrackInfo;

		if (savedInstanceState != null) {
			showingAnyTrackInfo =
				savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = showingAnyTrackInfo;
			lastBadHtml =
				savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			pendingTrackInfoItem =
				(AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			if (pendingTrackInfoItem != null) {
				showingAnyTrackInfo = true;
			}

			trackInfoTitle =
				savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum =
				savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist =
				savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear =
				savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast =
				savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription =
				savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY =
				savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText =
				savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
				savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction =
				savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable =
				savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			showingAnyTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			// The autoplay extra is honored only on a fresh start. A launch from the notification
			// suppresses the default play of track 0.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1) : -1;
			fromNotification =
				intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Radio97583_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
									  R.array.Radio97583_track_types,
									  R.array.Radio97583_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start asks for a file no older than 86,400,000 ms. While an info dialog
				// is being restored the maximum age is 0.
				requestPlaylistLoad(!showingTrackInfo && !showingAnyTrackInfo ? MILLISECS_PER_DAY : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio97583/radio_playlist_468639_504518_97583";
				Playlist.PlaylistExpander result =
					expander.addTracks(this, R.array.Radio97583_track_files,
									   R.array.Radio97583_track_titles,
									   R.array.Radio97583_track_descriptions,
									   R.array.Radio97583_track_types);
				result.expandMode = Playlist.ExpandMode.AUTOMATIC;
				result.shuffleMode = getPlaylistMode();
				result.repeatMode = Playlist.RepeatMode.OFF;
				result.ownerClassName = getClass().getName();
				playlist = result.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
										  R.array.Radio97583_track_types,
										  R.array.Radio97583_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio97583_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read here and kept in a field; no other shown code uses it.
		Display defaultDisplay =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * A swatch of -1 leaves the controls' background alone. The toolbar theme value goes to
	 * applyToolbarTheme, where -1 means the color is read from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTheme) {
		if (toolbarSwatch != -1) {
			this.toolbarSwatch = toolbarSwatch;
			LinearLayout controlsLayout =
				(LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarSwatch);
			}
		}

		applyToolbarTheme(toolbarTheme);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative positions are ignored; any other row starts playing.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_STREAM;
			// Play resumes at the list's current index, or at 0 when no list is loaded.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra(PLAYER_TYPE, PLAYER_STREAM);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// Previous and next go to the service while it plays this list. Otherwise only the
			// list's current index moves, and the rows are redrawn to show it.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
				return;
			}

			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
				return;
			}

			playlist.advance(Playlist.AdvanceMode.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							   getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							   getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step. It starts from OFF when no list is loaded.
			Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (currentMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
								  getString(R.string.repeat_is_off));
					break;
				}

				default: {
					break;
				}
			}
		}
	}

}
