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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can take effect while a job is running.
 * Each status change is also written to shared preferences so that other components can query it
 * through the static readStatus helper.
 */
public class Radio97598_PlaylistManager extends IntentService {
	/**
	 * The name of the action (Intent.action) to perform a playlist load.
	 */
	public static final String ACTION__LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Name of the extra containing the file's filename.
	 */
	public static final String EXTRA__FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	/**
	 * Name of the extra containing maximum acceptable file age in milliseconds.
	 */
	public static final String EXTRA__MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The name of the action (Intent.action) to perform a playlist save.
	 */
	public static final String ACTION__SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * The name of the action (Intent.action) to perform a playlist expansion.
	 */
	public static final String ACTION__EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Name of the extra containing resource id of an array containing
	 * the track files of the tracks to be expanded within a playlist. 
	 */
	public static final String EXTRA__FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Name of the extra containing resource id of an array containing
	 * the track titles of the tracks to be expanded within a playlist. 
	 */
	public static final String EXTRA__TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Name of the extra containing resource id of an array containing
	 * the track descriptions of the tracks to be expanded within a playlist. 
	 */
	public static final String EXTRA__DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Name of the extra containing resource id of an array containing
	 * the track types of the tracks to be expanded within a playlist. 
	 */
	public static final String EXTRA__TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Name of the extra containing a flag indicating if the expanded
	 * playlist should be saved to disk. 
	 */
	public static final String EXTRA__SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The name of the action (Intent.action) to cancel any in-progress 
	 * playlist load, expansion or save.
	 */
	public static final String ACTION__CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * The name of the action (Intent.action) sent by a PlaylistManager when a
	 * playlist load completes successfully.
	 */
	public static final String BROADCAST__PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * The name of the action (Intent.action) sent by a PlaylistManager when a
	 * playlist load does not complete successfully (for example, the file was not found or was too old).
	 */
	public static final String BROADCAST__PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The name of the action (Intent.action) sent by a PlaylistManager when a
	 * playlist has been successfully expanded. 
	 */
	public static final String BROADCAST__PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * The name of the action (Intent.action) sent by a PlaylistManager when a
	 * playlist has been successfully saved.
	 */
	public static final String BROADCAST__PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the extra containing the playlist identifier.
	 */
	public static final String EXTRA__PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The name of the action (Intent.action) sent by a PlaylistManager when an 
	 * error has occurred during either a load, expand or save operation.
	 * A STATUS extra is provided to indicate the error status, and depending
	 * on which operation caused it, a PLAYLIST_ID and/or FILENAME extra may 
	 * also be provided.
	 */
	public static final String BROADCAST__ERROR = getActionPrefix() + "broadcast.ERROR";  
	/**
	 * Name of the extra containing the playlist status (a PlaylistStatus.name()).
	 */
	public static final String EXTRA__STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file name used to store status and other options.
	 */
	public static final String PREFS_FILENAME = "com.galravik.unitedkingdomradio.Radio97598.PlaylistManager";
	/**
	 * Name of the status preference.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the current playlist outlives any one service instance for as long as the process
	 * lives. Only a successful load or expand replaces it, or setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read on the main thread in
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by CANCEL in onStartCommand. Once true, it stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Radio97598_PlaylistManager() {
		super("Radio97598_PlaylistManager");
	}

	/**
	 * Gets the Intent used to call a playlist manager to load a playlist file.
	 * 
	 * @param context The context to create the intent with.
	 * @param filename Filename of the file to be loaded.
	 * 
	 * @return Intent to be used with startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION__LOAD, null, context, Radio97598_PlaylistManager.class);
		intent.putExtra(EXTRA__FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would apply its 24-hour default instead.
		intent.putExtra(EXTRA__MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Loads a playlist into memory.
	 * 
	 * @param filename Filename of playlist file.
	 * @param maxAgeMillisecs Maximum acceptable file age in milliseconds.
	 * 
	 * @return A populated instance of a Playlist object on success, null 
	 *         otherwise. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the read, so age is measured from when the request started, not
				// from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader was cancelled or failed, the status is left unchanged and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs > 0) {
						// A negative age, meaning a file modified in the future, also counts as
						// stale. Example: maxAge 86,400,000 and a file written 25 h ago gives age
						// 90,000,000, so the status is STALE.
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					//Notify AudioService that a new playlist has been loaded
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException so that a missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Safe wrapper for reading the current status from the preferences.
	 * If none can be read, returns UNKNOWN.
	 * 
	 * @param context A context to get preferences.
	 * 
	 * @return The current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws if the stored string matches no PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * The prefix for the action names of this class.
	 * @return The action prefix, ending with a dot.
	 */
	public static String getActionPrefix() {
		// Every ACTION__ and BROADCAST__ name is built from this, so changing it renames all of
		// them. The EXTRA__ names use their own literal prefix.
		return "com.galravik.unitedkingdomradio.Radio97598.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to a file.
	 * 
	 * @param playlist Playlist to save to a file.
	 * @param filename Name of file to save to. If the file already exists, it will be overwritten.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		// Set before writing so that onDestroy leaves the loader running during the write.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so cancel and onDestroy now act on this writer.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets and stores the current status.
	 * 
	 * @param status The new status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The preference is written together with the field so that status readers without a
		// running instance see the same value.
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts the BROADCAST__PLAYLIST_SAVED action to
	 * registered receivers, passing in the filename of the 
	 * saved playlist in an extra.
	 * 
	 * @param filename Filename of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		//Build intent and fill in the extras
		Intent result = new Intent();
		result.setAction(BROADCAST__PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA__FILENAME, filename);
		
		//Alert receivers that a new playlist has now been saved
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Safe wrapper for writing the status to the preferences.
	 * 
	 * @param name Name of the preference to write.
	 * @param status Status to write to the preference.
	 */
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
	
			if (edit != null) {
				edit.putString(name, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts the ERROR broadcast intent to registered receivers.
	 * 
	 * @param filename Filename of the playlist being saved or loaded. Maybe null.
	 * @param playlistId Playlist identifier.  May be null.
	 * 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST__ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus must be called before every broadcastError.
		result.putExtra(EXTRA__STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA__FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA__PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Null until a load or expand succeeds, or until setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Checks if, according to the last stored status, the playlist
	 * is in the process of being expanded.
	 * 
	 * @param context Context to load shared preferences from.
	 *  
	 * @return true if expanding, false otherwise (including preferences not found)
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the in-memory field, so it works from any
		// context.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if, according to the last stored status, the playlist 
	 * is in the process of being loaded or expanded.
	 * 
	 * @param context Context to load shared preferences from.
	 *  
	 * @return true if loading or expanding, false otherwise (including preferences not found)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);

		return savedStatus == PlaylistStatus.LOADING ||
		       savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if, according to the last stored status, the playlist 
	 * is in the process of being saved or expanded
	 * 
	 * @param context Context to load shared preferences from.
	 *  
	 * @return true if saving or expanding, false otherwise (including preferences not found)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);

		return savedStatus == PlaylistStatus.SAVING ||
		       savedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Stop any running loader (unless saving) and expander as the service goes down
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION__LOAD.equals(action)) {
				// LOADING is stored before the filename has been checked.
				setStatus(PlaylistStatus.LOADING);
				
				//Get file name
				final String filename = intent.getStringExtra(EXTRA__FILENAME);

				// When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms (one
				// day).
				long maxAgeMillisecs = intent.getLongExtra(EXTRA__MAX_AGE_MILLISECS, 24*60*60*1000);				
				//Load the playlist from its file
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				// Checked after the load returns. Even a playlist that was read is then dropped:
				// loadedPlaylist stays unchanged and CANCELLED_LOADING is broadcast.
				if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if (playlist != null) {
					//Broadcast loaded event to whoever's listening
					Intent result = new Intent();
					result.setAction(BROADCAST__PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only after a successful, uncancelled load.
					loadedPlaylist = playlist;
					result.putExtra(EXTRA__FILENAME, filename);
					result.putExtra(EXTRA__PLAYLIST_ID, playlist.id);
				
					broadcastManager.sendBroadcast(result);
				} else {
					Intent result = new Intent();
					result.setAction(BROADCAST__PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load did not succeed, for example STALE
					// or NOT_FOUND.
					result.putExtra(EXTRA__STATUS, status.name());
					result.putExtra(EXTRA__FILENAME, filename);

					broadcastManager.sendBroadcast(result);
				}
			} else if (ACTION__EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newlyExpandedPlaylist = null;
				
				// Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// being expanded.
				Playlist p = loadedPlaylist;
				String existingPlaylistId = "";
				if (p != null) {
					existingPlaylistId = p.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	
					return;
				}

				//Get the resource ids
				int filesResId = intent.getIntExtra(EXTRA__FILES_RES_ID, 0);
				// All four resource ids are expected. A missing extra becomes 0, which
				// getStringArray cannot resolve.
				int titlesResId = intent.getIntExtra(EXTRA__TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA__DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA__TRACK_TYPES_RES_ID, 0);
	
				String filename = intent.getStringExtra(EXTRA__FILENAME);
				
				boolean saveTheResult = false;
				// An empty filename never saves. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveTheResult = intent.getBooleanExtra(EXTRA__SAVE_AFTER_EXPANDING, false);
				}
					
				//Expand the cached playlist against these arrays
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the current playlist's id and title. The loop below
						// carries over the rest.
						expander = new Playlist.PlaylistExpander(p.id, p.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							//Carry the remaining playlist properties over to the expanded playlist
							expander.creator = p.creator;
							expander.info = p.info;
							expander.annotation = p.annotation;
							expander.location = p.location;
							expander.path = p.folder;
							
							newlyExpandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand or onDestroy while
				// addTracks or build was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
	
					return;
				}
				
				if (newlyExpandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
				
					//Notify AudioService that a new playlist has been expanded
					AudioService.onPlaylistExpanded(newlyExpandedPlaylist);
					
					if (newlyExpandedPlaylist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST__PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newlyExpandedPlaylist;
						result.putExtra(EXTRA__PLAYLIST_ID, newlyExpandedPlaylist.id);

						broadcastManager.sendBroadcast(result);
					}
				
					if (saveTheResult) {
						// Runs after the EXPANDED broadcast. The final status becomes SAVED or
						// ERROR_SAVING.
						savePlaylist(newlyExpandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
				}
			} else if (ACTION__SAVE.equals(action)) {
				// savePlaylist sets SAVING again, unless it rejects its arguments.
				setStatus(PlaylistStatus.SAVING);

				//Save the playlist to a file
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA__FILENAME));
			} else if (ACTION__CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION__CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service; onDestroy then cancels anything still running.
				stopSelf();
			}
		}

		// Queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
