/*
 * Loads, expands and saves playlists on the IntentService worker thread. It records each stage as
 * a PlaylistStatus in this service's private SharedPreferences and reports results through
 * in-process local broadcasts. onHandleIntent dispatches on the intent action: load goes through
 * loadPlaylist, expand builds a new playlist from the static currentPlaylist plus string-array
 * resources and may then save it, and save writes currentPlaylist through savePlaylist. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the volatile cancelled
 * field and stops the running loader or expander. The static getters read the persisted status, so
 * other components can see progress without a reference to the service.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling load/save/expand
 * requests in a background thread, lifting that work off the main (UI) thread.
 */
public class Radio97586_PlaylistManager extends IntentService {
	/*
	 * Actions
	 */
	private static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97586.PlaylistManager" +
		".action.LOAD";
	
	private static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97586.PlaylistManager" +
		".action.EXPAND";
	
	private static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97586.PlaylistManager" +
		".action.SAVE";

	/**
	 * This action is acted on in onStartCommand before the intent is queued; onHandleIntent does
	 * nothing with it.
	 */
	private static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97586." +
		"PlaylistManager.action.CANCEL";
	
	/*
	 * Extras
	 */
	private static final String EXTRA_FILENAME =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * This and the following two extras carry string-array resource IDs that the expand branch
	 * reads, defaulting to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS =
		"com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	
	/**
	 * Honoured only when the filename extra is not the empty string; a null filename still lets it
	 * through.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio." +
		"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The maximum playlist age in milliseconds. createLoadIntent sets 0, which turns the age check
	 * off; when the extra is missing, onHandleIntent falls back to 86400000 ms, which is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio." +
		"PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/*
	 * Status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Runnable Worker objects
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set in the expand branch on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/*
	 * Cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * Local Broadcast Manager
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Radio97586_PlaylistManager() {
		super("Radio97586_PlaylistManager");
	}

	/**
	 * Constructs an {@link Intent} with {@link #ACTION_LOAD} action for the specified filename (the playlist file to load).
	 * @param context
	 * @param filename
	 * @return {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio97586_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so any file read without
		// failure is treated as FRESH.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return result;
	}

	/**
	 * Loads a playlist from the specified file.  This method should be
	 * called on a background thread.  Set the PlaylistStatus accordingly.
	 * A playlist older than maxAgeMillisecs (when positive) is reported as STALE and not returned.
	 *
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return {@link Playlist} if completely successful, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// Assigned to the field before loading so a cancel arriving on the main thread can mark
		// this same loader CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			/*
			 * Load the playlist
			 *  - Catch FileNotFoundException
			 *  - Catch IOException
			 *
			 * Check the loader's state after loading
			 *  - return null if cancelled or failed
			 */
			try {
				// The clock is read before the file, so read time does not add to the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status, so it stays
				// LOADING as set by onHandleIntent.
				boolean suppress = loader.isCancelled();
				if (!suppress)
				    suppress = loader.hasFailed();
				if (!suppress) {
					boolean fresh = true;
					if (maxAgeMillisecs > 0) {
						// Example: with max age 86400000 and a timestamp 90000000 ms old, age
						// exceeds the limit, giving STALE. A timestamp in the future gives a
						// negative age, which also counts as stale.
						long  ageMillisecs = currentTimeMillis - loader.timestamp;
					    if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)
						    fresh = false;
					}
					if (fresh) {
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}

			catch (FileNotFoundException e) {
				// A null return with NOT_FOUND makes onHandleIntent send PLAYLIST_NOT_LOADED
				// carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Return the status of the Playlist Manager
	 * @param context
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
			"com.galravik.unitedkingdomradio.Radio97586.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null)
			if (settings.contains("STATUS"))
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * Return the name prefix of this service
	 * @return {@link String}
	 */
	public static String getPrefix() {
		// The same string, without the trailing dot, names the SharedPreferences file and prefixes
		// every action and broadcast.
		return "com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.";
	}

	/**
	 * Set the Current Playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value outlives any one service instance; the expand and save actions read
		// it.
		Radio97586_PlaylistManager.currentPlaylist = playlist;
	}

	private static Playlist currentPlaylist;

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, a null or empty filename, or an IOException leaves this false, which
		// leads to ERROR_SAVING and an error broadcast.
		boolean result = false;

		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the Playlist status, saving it in Shared Preferences for other Activities to access
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts, while the persisted copy serves the static
		// getters.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Send the "Playlist Saved' Broadcast
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_FILENAME, filename);
		// broadcastManager is created in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so it reflects the last status written by any instance, even
		// after the service has stopped.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Save the Status in Shared Preferences
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key,
						    PlaylistStatus status) {
		SharedPreferences settings =
				this.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager",
						Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an Error message, specifying the filename and playlistId, if known
	 * @param filename - the filename being loaded/saved
	 * @param playlistId - the playlistId of the Playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, such as ERROR_SAVING or CANCELLED_LOADING.
		localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Return the current Playlist
	 * @return {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. Otherwise a reading or writing loader is marked
		// CANCELLED, and an expander that is adding tracks or building is cancelled.
		if (status != PlaylistStatus.SAVING) {
		    if (loader != null) {
			    if (loader.isReading() || loader.isWriting()) {
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
		    }
		}
		if (expander != null) {
			if (expander.isAddingTracks() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a missing filename moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playList = null;
				if (filename != null && !"".equals(filename)) {
					playList = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of the flag, a cancelled loader or a cancelled expander left from an
					// earlier expand in this instance routes to CANCELLED_LOADING, even when the
					// load succeeded.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {

						/*
						 * Send the PLAYLIST_LOADED broadcast
						 */
						if (playList != null)
							broadcastPlaylistLoaded(playList, filename);
						else {
							// Reached with a null playlist, whose status is NOT_FOUND, STALE,
							// ERROR_LOADING, or still LOADING after a failed load.
							Intent localIntent = new Intent();
							localIntent.setAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_STATUS, status.name());
							localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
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
				// Expansion starts from the playlist set by a prior load, expand or
				// setCurrentPlaylist; without one it ends in ERROR_EXPANDING.
				final Playlist pl = currentPlaylist;
				if (pl != null) {
					final String playlistId = pl.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding;
					boolean saveRequested = false;
					// A null filename passes this test, so a requested save goes ahead and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					saveAfterExpanding = saveRequested;
					Playlist expandedPlaylist = null;
					// A cancel received earlier aborts before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying the metadata keeps the expanded playlist's creator,
								// info, annotation and location; the folder goes into the
								// expander's path.
								expander.creator = pl.creator;
								expander.info = pl.info;
								expander.annotation = pl.annotation;
								expander.location = pl.location;
								expander.path = pl.folder;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first, then the broadcast replaces currentPlaylist,
						// and any save runs last, moving the status from EXPANDED on to SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, but only when both arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, so it can reach work that is already in progress on the
			// worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels active work.
				stopSelf();
			}
		}
		// super queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Send the "Playlist Expanded' Broadcast
	 * @param pl
	 */
	private void broadcastPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing currentPlaylist here makes later expand and save requests use the expanded
			// playlist.
			currentPlaylist = pl;
			localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	/**
	 * Send the "Playlist Loaded' broadcast
	 * @param pl
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist pl, String filename) {
		if (pl != null) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current only when this broadcast is sent, which is
			// skipped on cancellation.
			currentPlaylist = pl;
			localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_FILENAME, filename);
			localIntent.putExtra(Radio97586_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}
}
