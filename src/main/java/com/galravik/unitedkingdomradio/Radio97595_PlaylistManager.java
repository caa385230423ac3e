/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and storing a status name in private shared preferences so other components
 * can read progress. Requests are queued into onHandleIntent, which runs either loadPlaylist, the
 * expansion branch or savePlaylist, and successful results go into the static loadedPlaylist that
 * getCurrentPlaylist returns. Cancel requests are acted on in onStartCommand on the main thread,
 * which sets the volatile flag and cancels the current loader or expander; the worker checks these
 * after its work returns. Expansion and the save action both work from a playlist that a load,
 * expansion or setCurrentPlaylist has already stored.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97595_PlaylistManager extends IntentService {

	/**
	 * Action strings pick the branch in onHandleIntent; the cancel action does its work in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys are private, so newLoadIntent is the only builder shown; onHandleIntent reads the
	 * rest with defaults when they are absent.
	 */
	private static final String EXTRA_FILENAME = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is kept in its own preferences file, so the static query methods can read it
	 * without a running service instance.
	 */
	private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97595.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status; broadcastError reads it to tell receivers which failure
	 * or cancellation happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio97595_PlaylistManager() {
		super("Radio97595_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status was ever written; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return Radio97595_PlaylistManager.loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers read the stored preference, not the volatile field, so they reflect the last
	 * setStatus from any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio97595_PlaylistManager.loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over a result: even a playlist that loaded is reported as
			// CANCELLED_LOADING, and the loader is not the only thing checked, since an expander
			// still set in the field also counts.
			if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			}
			else {
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Builds a new playlist from four parallel string-array resources, copying the
			// metadata of the current playlist onto the expander.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist startingPlaylist = getCurrentPlaylist();
			if (startingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String startingPlaylistId = startingPlaylist.id;
			Playlist expandedPlaylist = null;
			// The ids default to 0, which is not a valid resource, so getStringArray would throw;
			// senders must supply all four extras.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING, while an
			// empty name skips saving entirely.
			boolean savePlaylist = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				// No expansion is done; the outcome is reported here.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, startingPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.creator = startingPlaylist.creator;
						expander.info = startingPlaylist.info;
						expander.annotation = startingPlaylist.annotation;
						expander.location = startingPlaylist.location;
						expander.path = startingPlaylist.folder;
						expandedPlaylist = expander.addTracks(files, titles, 
								descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is only noticed here, after build
			// returns; the built playlist is then discarded.
			if ((expander != null) && expander.isCancelled())  {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, startingPlaylistId);
				return;
			}
			// AudioService is told before the broadcast, and broadcastPlaylistExpanded stores the
			// playlist as current before any save starts.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, startingPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever getCurrentPlaylist returns; a null playlist becomes ERROR_SAVING in
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is still reading or writing is marked cancelled, except while the status
		// is SAVING, so a save in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && 
				(loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && 
				(expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent reading does not add to the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 1000 ms before now with the default limit gives age
					// 1000, which is fresh; a timestamp in the future gives a negative age, which
					// is stale unless the limit is 0 or less.
					long ageMillisecs = currentTimeMillis - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || (
							(ageMillisecs >= 0) &&
							(ageMillisecs <= maxAgeMillisecs))) {
						// Only this path yields a non-null result, and only here is AudioService
						// told about a load.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The failure is broadcast here because callers cannot tell otherwise that nothing was
		// written.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets a cancel from onStartCommand reach this save; onDestroy
		// skips it because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy once the
				// system acts on it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Writes both the field and the preference, so broadcasts and the static queries agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}	

	private void writeStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(prefName, status.name());
		// commit updates the preferences synchronously, so getStatus sees the new value once
		// setStatus returns.
		editor.commit();
	}

	/**
	 * loadedPlaylist is replaced only when this broadcast is sent, so a null playlist leaves the
	 * previous current playlist in place.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Null filename or id is left out of the intent rather than stored as a null extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Like the load broadcast, this also makes the expanded playlist current, which a later save
	 * action then writes.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent returnIntent = new Intent();
			returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(returnIntent);
		}
	}

}
