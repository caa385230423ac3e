/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus, isLoading, isBusy and
 * isExpanding. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so those actions need a prior successful LOAD or a call to setCurrentPlaylist.
 * CANCEL is caught in onStartCommand on the main thread and flags the running loader or expander.
 * onHandleIntent checks those flags when the job returns.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97558_PlaylistManager extends IntentService {
	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always supplies 0,
	 * which turns the age check off.
	 */
	private static final long	DEFAULT_MAX_PLAYLIST_AGE	= DateUtils.DAY_IN_MILLIS;
	private static final String	SHARED_PREFS_FILE			= "com.galravik.unitedkingdomradio.Radio97558.PlaylistManager";

	private static final String	ACTION_PREFIX				= SHARED_PREFS_FILE + ".";

	private static final String	ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	private static final String	BROADCAST_PREFIX			= SHARED_PREFS_FILE + ".broadcast.";
	private static final String	BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String	BROADCAST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_SAVED				= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String	BROADCAST_ERROR				= BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a different prefix from the action and broadcast names, so senders and
	 * receivers must use these exact constants.
	 */
	private static final String	EXTRA_PREFIX				= "com.galravik.unitedkingdomradio.PlaylistManager.extra.";

	private static final String	EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	private static final String	EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";

	private static final String	EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String	EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String				STATUS_PREFS_KEY	= "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus					status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread while the worker may still be inside
	 * onHandleIntent.
	 */
	private volatile boolean						cancelled;
	/**
	 * Holds the in-flight load or save job so a cancel arriving on another thread can reach it.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist					currentPlaylist;

	private LocalBroadcastManager			broadcastManager;

	public Radio97558_PlaylistManager() {
		super("Radio97558_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, // Action
				null, // URI
				context, // Context
				Radio97558_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness test in loadPlaylist, so a stored playlist of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running; only an unfinished load, or an expansion, is
		// cancelled on destroy.
		if (PlaylistStatus.SAVING != status) {
			if (null != loader && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				// A missing or empty filename goes straight to ERROR_LOADING with no load
				// attempted.
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, and an expander
					// left cancelled by an earlier EXPAND also counts.
					if (cancelled || (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						if (null == playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (null != playlist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so a receiver calling
								// getCurrentPlaylist gets this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (null != playlist) {
					String playlistId = playlist.id;
					// All four ids must be supplied; a default of 0 is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist is
					// called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A cancel already received stops the job here, before any expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (null != playlist) {
							Resources resources = getResources();
							if (null != resources) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (null != expander) {
									String[] files = resources.getStringArray(playlistFilesResId);
									String[] titles = resources.getStringArray(playlistTitlesResId);
									String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
									String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
									// The expanded playlist copies the creator, info, annotation,
									// location and folder of the current one.
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.location = playlist.location;
									expander.path = playlist.folder;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander's own flag decides, so a cancel during addTracks or build gives
					// CANCELLED_EXPANDING even when newPlaylist was built.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != newPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, and currentPlaylist is
							// replaced only afterwards.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (null != newPlaylist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null the save reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on every failure path, with the reason left in status. The time is taken before
	 * loading, so age counts from the request. Example: with maxAge one day (86,400,000 ms) and a
	 * timestamp 90,000,000 ms before now, age exceeds maxAge, giving STALE and null. A timestamp
	 * in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled or failed without throwing, no status is set and
				// null is returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early. A null playlist, null or empty filename, or IOException falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a CANCEL arriving now flags this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_PREFS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so callers must set the status before broadcasting the
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A missing key gives UNKNOWN. A stored string that is not a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(STATUS_PREFS_KEY)) {
				String statusString = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Counts EXPANDING as loading as well; isBusy below counts SAVING and EXPANDING but not
		// LOADING.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets a caller seed the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio97558_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
