/*
 * Runs playlist loads, expansions and saves on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts inside the app. Every step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query progress through the static helpers without binding to the service. A successful load
 * or expansion replaces the static sharedPlaylist, and later expand or save intents work on it, so
 * expanding or saving needs an earlier load or setSharedPlaylist call. Cancel intents are caught
 * in onStartCommand on the main thread, which flags the running loader, expander and service.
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

/**
 * 
 * Manages Playlists in the background, performing loads, saves and expansions when
 * requested.
 * 
 */
public class Radio97594_PlaylistManager extends IntentService  {

	/**
	 * Every action and broadcast name below is this prefix plus a suffix; the extra keys are
	 * separate fixed strings that do not start with it.
	 */
	public static String getPrefix() {
		return "com.galravik.unitedkingdomradio.Radio97594.PlaylistManager.";
	}

	/**
	 * Preferences file and key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97594.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Intent actions and related data keys
	private static final String ACTION_LOAD_PLAYLIST = getPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getPrefix()
			+ "action.SAVE";
	/**
	 * Acted on in onStartCommand, which flags cancellation before the intent is queued;
	 * onHandleIntent does nothing further with it.
	 */
	private static final String ACTION_CANCEL_PLAYLIST = getPrefix()
			+ "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Zero or negative turns off the age check in loadPlaylist; createLoadIntent sends 0, and an
	 * intent without this extra gets 86400000 ms, that is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// broadcast events
	private static final String EVENT_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String EVENT_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String EVENT_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy read and write these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast put its name in their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and not cleared anywhere in this class, so any load or expansion this
	 * instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Last loaded or expanded Playlist, shared with other components in this
	// application.
	private static Playlist sharedPlaylist;

	// Sends local broadcasts about the progress and results of requests.
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Radio97594_PlaylistManager() {
		super("Radio97594_PlaylistManager");
	}
	
	/**
	 * Null until a load or expansion succeeds or setSharedPlaylist is called.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call of any service
	 * run, and falls back to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Sets the playlist shared with other components.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as well because an expansion can end with a save of the expanded playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent for action LOAD of the given file, with no maximum
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The 0 max age disables the staleness check, unlike an intent lacking the extra, which
		// onHandleIntent treats as 24 hours.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Radio97594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the file was read without cancellation or failure and is
	 * fresh enough; every other path returns null. Example: with maxAgeMillis 86400000 and a file
	 * timestamp 90000000 ms before now, age exceeds the limit, so the status becomes STALE and
	 * null comes back. A cancelled or failed read leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return result;
		}
		try {
			// Taken before load so the time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// skip the result if loading was cancelled or failed
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				// A negative age, meaning a timestamp later than now, is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the new playlist before onHandleIntent publishes it as
					// shared and broadcasts.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// map a missing file to NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Moves the status through SAVING to SAVED or ERROR_SAVING and sends a saved or error
	 * broadcast; a null playlist or a null or empty filename fails at once with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The wrapping loader goes into the shared field so onStartCommand can flag it; onDestroy
		// leaves it alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a local broadcast manager so we can send events to interested
		// parties within this application
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Flags a loader still reading or writing as cancelled unless a save is running, and cancels
	 * an expander still adding tracks or building.
	 */
	@Override
	public void onDestroy() {
		// Cancel any load or expansion still in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread for each queued intent in turn, so only one
	 * load, expansion or save runs at once per service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename check, so a status query made meanwhile
				// already sees the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancellation, whether the service flag, the loader state or an earlier
				// expander, overrides the load result and ends in CANCELLED_LOADING with an error
				// broadcast.
				if (!cancelled
						&& ((playlistLoader == null || !playlistLoader.isCancelled()) && (expander == null || !expander
								.isCancelled()))) {
					if (playlist != null) {
						// Publish the loaded playlist as the shared one.
						if (playlist != null) {
							// Inform other components we've finished
							// loading.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(EVENT_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver calling getSharedPlaylist gets the
							// playlist this broadcast announces.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Inform other components we've not been able to
						// load for some reason.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart;
						// after a read that failed without throwing it is still LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist published by an earlier load or expansion, or
				// set through setSharedPlaylist; without one it ends in ERROR_EXPANDING with
				// neither filename nor id in the error broadcast.
				Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each id should name a string array resource; an id missing from the intent reads
				// as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; if the flag is then true, savePlaylist
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the source playlist's id and name, then its creator,
						// info, annotation, location and folder, and appends the tracks from the
						// four arrays; build yields a separate expanded playlist.
						expander = new Playlist.PlaylistExpander(
								playlist.id,playlist.name);
						if (expander != null) {
							// Read the string array resources named in the
							// intent
							String[] fileNames = resources
									.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.location = playlist.location;
							expander.path = playlist.folder;
							expandedPlaylist = expander.addTracks(fileNames, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build so a cancel that arrived during expansion is reported as
				// CANCELLED_EXPANDING even when build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before sharedPlaylist is replaced and the expanded
					// broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// Inform other components we've finished expanding.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(EVENT_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// When saving follows, the stored status moves on from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING, so status queries after the run report the save
					// outcome.
					if (saveAfterExpanding) {
						// run savePlaylist synchronously so the
						// service does not complete until
						// playlist is saved to file.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds at this moment; a null one ends in
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker may still be busy; the cancel intent is still passed to super and
	 * queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancel any running work and stop the service
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is set first because broadcastError reads it, and every caller sets the status
	 * before broadcasting an error; commit writes the preference synchronously on the calling
	 * thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences servicePrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (servicePrefs != null) {
			SharedPreferences.Editor servicePrefsEditor = servicePrefs.edit();
			if (servicePrefsEditor != null) {
				servicePrefsEditor.putString(key, newStatus.name());
				servicePrefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, plus the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(EVENT_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(EVENT_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
