/*
 * Runs playlist work on an IntentService worker thread, choosing by Intent action whether to load
 * a playlist from a file, expand the current playlist with tracks from string-array resources, or
 * save it. Each job records a PlaylistStatus both in memory and in SharedPreferences, so the
 * static isLoading/isExpanding/isSaving queries can read it from any component without a service
 * instance. Results go out as local broadcasts, and the loaded or expanded playlist is cached in a
 * static field that receivers read through getCurrentPlaylist(). Expanding needs a current
 * playlist, so a load (or setCurrentPlaylist) must come first. Cancelling is caught in
 * onStartCommand so it can reach a job that is already running.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97548_PlaylistManager extends IntentService {
	
	/**
	 * Builds an explicit ACTION_LOAD intent with a max age of 0. loadPlaylist only checks
	 * staleness when the max age is above 0, so this load accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(Radio97548_PlaylistManager.ACTION_LOAD, null, ctx, Radio97548_PlaylistManager.class);
		i.putExtra(Radio97548_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio97548_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio97548_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Sets the current playlist without loading it.
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// ACTION_SAVE writes whatever this field holds. Later successful loads and expansions
		// replace it.
		Radio97548_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist under the specified filename.
	 * @param playlist the playlist to save
	 * @param filename the target file name
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
		// IOException. Success returns early, so the error broadcast is only reached on failure.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand and onDestroy, on the main thread, can reach it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set in onCreate, so every broadcast method relies on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread assigns it while the main thread reads it to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The one cached playlist, shared by all callers of getCurrentPlaylist().
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Names of {@link Intent} actions.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * The trailing dot is stripped by getStatus and saveStatus to name the SharedPreferences file,
	 * so both must keep using the same expression.
	 */
	public static String getActionPrefix() {
		return "com.galravik.unitedkingdomradio.Radio97548.PlaylistManager.";
	}
	
	/*
	 * Names of broadcast Intents. Other classes wanting to read from the playlist file can listen
	 * for these broadcasts, then get a reference to the playlist using getCurrentPlaylist().
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent extras for use with ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/*
	 * Holds the status of the last playlist activity, so that any broadcast or sync query can be
	 * interpreted meaningfully.
	 */
	private volatile PlaylistStatus status;

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * If cancelled is set to true, playlist loading/expanding will be aborted.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The name labels the worker thread. UNKNOWN is held in memory only and is not persisted until
	 * setStatus is first called.
	 */
	public Radio97548_PlaylistManager() {
		super("Radio97548_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Cancels a running load (unless saving) and a running expansion.
	 */
	@Override
	public void onDestroy() {
		// A load is not cancelled while the status is SAVING, so a save that has begun runs on.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isWriting() || this.loader.isReading())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isAddingTracks() || this.expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect on the job already running instead of waiting behind it. super still queues the
		// cancel intent, and onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the max age defaults to one day. createLoadIntent
				// always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, maxAge);
					// Any of the three cancel flags turns the result into CANCELLED_LOADING.
					// Otherwise a null result is reported as PLAYLIST_NOT_LOADED.
					if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (loaded != null) {
							broadcastPlaylistLoaded(loaded, filename);
						} else {
							Intent finished = new Intent();
							finished.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							finished.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							finished.putExtra(EXTRA_STATUS, this.status.name());
							finished.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(finished);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the cached playlist, so a load, an expansion or
				// setCurrentPlaylist must already have filled it.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				String unexpandedPlaylistId = null;
				if (unexpandedPlaylist != null) {
					unexpandedPlaylistId = unexpandedPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				// All four ids default to 0 and are passed directly to getStringArray, so callers
				// must supply each one.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING; for example, a null filename with the flag true goes
				// through savePlaylist's error branch.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources resources = this.getResources();
					String[] files, titles, descriptions, trackTypes;
					if (resources != null) {
						// The expander takes the id and name of the unexpanded playlist and copies
						// its metadata before the tracks are added from the parallel arrays.
						this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (this.expander != null) {
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);
								this.expander.creator = unexpandedPlaylist.creator;
								this.expander.info = unexpandedPlaylist.info;
								this.expander.annotation = unexpandedPlaylist.annotation;
								this.expander.location = unexpandedPlaylist.location;
								this.expander.path = unexpandedPlaylist.folder;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
					}
				}
				// A cancel that arrives during addTracks or build is found only here, after the
				// fact, and is reported with the unexpanded playlist's id.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
				if (playlist != null) {
					// Saving comes after the broadcast, so SAVING and then SAVED or ERROR_SAVING
					// overwrite EXPANDED in the stored status.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static cached playlist. The intent supplies only the filename.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws an
	 * IOException, and sets the status to match; only a fresh playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long invocation = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The time is taken before load(), so the age is measured from when the
					// load began.
					long loadingLatencyInMilliseconds = invocation - this.loader.timestamp;
					// Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
					// before the call, the latency exceeds the limit, so the result is STALE and
					// null is returned. A timestamp in the future gives a negative latency, which
					// also counts as stale.
					if (maxAgeInMilliseconds > 0 && (loadingLatencyInMilliseconds < 0 || loadingLatencyInMilliseconds > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller broadcasts, so it has the playlist
					// before any receiver acts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch; otherwise the compiler
				// rejects it as unreachable, since FileNotFoundException is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit() is synchronous, so once this returns, getStatus from another component already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, this.status);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
			// The value is only ever written with name(), so valueOf can map it back. If the key
			// is absent, the status stays UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist loaded, String filename) {
		Intent finished = new Intent();
		finished.setAction(BROADCAST_PLAYLIST_LOADED);
		finished.addCategory(Intent.CATEGORY_DEFAULT);
		//Cache playlist so activities/classes can sync to one-and-only loaded playlist instance.
		Radio97548_PlaylistManager.loadedPlaylist = loaded;
		finished.putExtra(EXTRA_FILENAME, filename);
		// Only the id travels in the intent. Receivers get the object itself from
		// getCurrentPlaylist(), which the line above has just set.
		finished.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		broadcaster.sendBroadcast(finished);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent finished = new Intent();
		finished.setAction(BROADCAST_PLAYLIST_SAVED);
		finished.addCategory(Intent.CATEGORY_DEFAULT);		
		finished.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(finished);
	}
	
	private void broadcastPlaylistExpanded(Playlist expanded) {
		Intent finished = new Intent();
		finished.setAction(BROADCAST_PLAYLIST_EXPANDED);
		finished.addCategory(Intent.CATEGORY_DEFAULT);		
		//Cache playlist so activities/classes can sync to one-and-only loaded playlist instance.
		Radio97548_PlaylistManager.loadedPlaylist = expanded;
		finished.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcaster.sendBroadcast(finished);
	}
	
	/**
	 * The status is always attached. The filename and id are added only when they are non-null;
	 * the expand errors pass only an id, and some pass neither.
	 */
	private void broadcastError(String filename, String id) {
		Intent finished = new Intent();
		finished.setAction(BROADCAST_ERROR);
		finished.addCategory(Intent.CATEGORY_DEFAULT);
		finished.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			finished.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			finished.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(finished);		
	}
	
	/**
	 * The key under which the status name is stored in the preferences file.
	 */
	public static final String STATUS = "STATUS";
	
	/**
	 * Carries PlaylistStatus.name(), which receivers can turn back into a PlaylistStatus with
	 * valueOf.
	 */
	public static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
}
