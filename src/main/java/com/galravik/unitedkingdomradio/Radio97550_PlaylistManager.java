/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Callers send action intents, onHandleIntent dispatches on the action
 * and runs a PlaylistLoader or PlaylistExpander, and every step is recorded by setStatus in both a
 * volatile field and a private SharedPreferences entry before the matching broadcast goes out. The
 * static currentPlaylist is shared state: it is replaced when a load or expand is broadcast, and
 * the save and expand actions read it. Cancel intents are caught in onStartCommand on the main
 * thread, because onHandleIntent handles queued intents one at a time and would only see a cancel
 * after the running job ended.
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

public class Radio97550_PlaylistManager extends IntentService {

	/**
	 * ACTION_CANCEL is acted on in onStartCommand before queuing; the other three actions are
	 * dispatched in onHandleIntent.
	 */
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * These are sent only through LocalBroadcastManager, so receivers must register with it to get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/**
	 * The prefix ends with a dot, which substring removes: "…PlaylistManager." becomes the
	 * preference file name "…PlaylistManager".
	 */
	private static final String SERVICE_PREFERENCES_NAME = getPackagePrefix().substring(0, getPackagePrefix().length() - 1);
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * A max age of zero or less turns off the expiry check in loadPlaylist.
	 */
	private static final long NO_MAX_AGE_MILLISECS = 0L;
	private static final int EMPTY_RES_ID = 0;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it, and the expand and save actions
	 * read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy; savePlaylist also replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Reads the persisted status so components that do not hold the service can check progress;
	 * with no preferences or no key the result is UNKNOWN, and a stored name that is not a
	 * PlaylistStatus makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SERVICE_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Each check reads the preference afresh, so it reflects the last setStatus commit.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio97550_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Radio97550_PlaylistManager() {
		super("Radio97550_PlaylistManager");
	}

	/**
	 * Passes the zero max age, so a load started with this intent accepts the file however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97550_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
		return intent;
	}

	/**
	 * Must end with a dot, since SERVICE_PREFERENCES_NAME drops the last character.
	 */
	public static String getPackagePrefix() {
		return "com.galravik.unitedkingdomradio.Radio97550.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a reference to the broadcast manager to be used for broadcasting intents to local components.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left untouched while a save is running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				// Cancel any ongoing loading operation.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// Cancel any ongoing expander operation.
			if (expander.isAddingTracks() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty file name goes straight to ERROR_LOADING without creating a
				// loader.
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over a loaded result, so a playlist loaded just before a
					// cancel is not broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The playlist load has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(loadedPlaylist, fileName);
					} else {
						// The broadcast carries the status loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastPlaylistNotLoaded(fileName);
					}
				} else { // No file name was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so broadcastPlaylistExpanded replacing the static field does not
				// change the playlist this run works on.
				final Playlist currentPlaylist = Radio97550_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) { 
					String currentPlaylistID = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, EMPTY_RES_ID);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, EMPTY_RES_ID);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, EMPTY_RES_ID);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, EMPTY_RES_ID);
					String tptFileName = intent.getStringExtra(EXTRA_FILENAME); 
					// Only an empty name is excluded here; a missing name passes, and savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(tptFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that came before expanding started is reported here, and the status
					// check below keeps it from being reported twice.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the current playlist's metadata, then gets
								// the four string arrays looked up by the resource IDs from the
								// intent.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(fileResId);
									String[] titles = resources.getStringArray(titleResId);
									String[] descriptions = resources.getStringArray(descResId);
									String[] trackTypes = resources.getStringArray(typesResId);
									expander.creator = currentPlaylist.creator;
									expander.info = currentPlaylist.info;
									expander.annotation = currentPlaylist.annotation;
									expander.location = currentPlaylist.location;
									expander.path = currentPlaylist.folder;
									// Expand the playlist.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						// The playlist expand has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast below then
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving follows the expanded broadcast, so the expansion is reported even
						// if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, tptFileName);
						}
					} else { // The expand operation failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else { // There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static currentPlaylist; a null playlist or a null or empty name ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	// Handle the loading of a playlist from the given file.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	    	try {
	    		// Holds the current time, and then becomes the file age once the loader's
	    		// timestamp is subtracted.
	    		long fileTime = System.currentTimeMillis();
	    		loader.load(this, fileName);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			fileTime = fileTime - loader.timestamp;
	    			// Example: now 1,000,000 and timestamp 400,000 give an age of 600,000 ms,
	    			// within the one-day 86,400,000, so it is FRESH; a timestamp later than now
	    			// gives a negative age and counts as stale unless the max age is off.
	    			if (maxAgeMillis <= NO_MAX_AGE_MILLISECS || (fileTime >= 0 && fileTime <= maxAgeMillis)) {
	    				// Status and AudioService are updated before the caller broadcasts the
	    				// load.
	    				playlist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(playlist);
	    			} else { // The playlist has expired.
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
	    	} catch (FileNotFoundException exception) {
	     		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException exception) {
	    		exception.printStackTrace();
	     		setStatus(PlaylistStatus.ERROR_LOADING); 			
	    	}
	    }
		// Null on every path except a fresh load.
		return playlist;
	}

	// Handle the saving of a playlist to the given file.
	private void savePlaylist(Playlist playlist, String fileName) {
		// Starts as an error, so every path that misses a successful save reports ERROR_SAVING.
		boolean saveError = true;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel from onStartCommand acts on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saveError = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		if (saveError) {
	 		setStatus(PlaylistStatus.ERROR_SAVING);
	 		broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preference serves the static status queries.
		this.status = status;
		saveStatus(STATUS_PREFERENCE_KEY, status);
	}

	// Save status information.
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SERVICE_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	// Sends an intent to broadcast to any application components that are listening that the playlist failed to load.
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why loading failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent); 
	}

	// Sends an intent to broadcast to any application components that are listening that the playlist loaded from storage.
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent); 
		}
	}

	// Sends an intent to broadcast to any application components that are listening that an error has occurred.
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// File name and playlist ID are added only when known, so receivers must allow either to
		// be absent.
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent); 
	}

	// Sends an intent to broadcast to any application components that are listening the expand of the playlist has completed.
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, currentPlaylist becomes the expanded playlist before receivers are
			// told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent); 
		}
	}

	// Sends an intent to broadcast to any application components that are listening that the playlist has been successfully saved.
	private void broadcastPlaylistSaved(String fileName) {
		// Unlike the error and not-loaded broadcasts, this one has no status extra.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent); 
	}

}
