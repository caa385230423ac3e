/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * takes cancel requests on the main thread. Each step writes a PlaylistStatus both to a volatile
 * field and to a private SharedPreferences file, so the static readStatus helpers can query
 * progress even after the service has stopped. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in a static field that other classes read through getCurrentPlaylist.
 * A cancel request sets flags that the worker checks after loading or building finishes.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97555_PlaylistManager extends IntentService {
	
	private static final String KEY_PREFIX = Radio97555_PlaylistManager.getPrefix();		// Static initialization here ensures this is set before it's used in the string constants below
	// Extras use a prefix without the "Radio97555" part
	private static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
	
    // Actions this IntentService can perform
    private static final String ACTION_LOAD_FROM_FILE = KEY_PREFIX + "action.LOAD";
    /**
     * Never acted on in onHandleIntent; onStartCommand picks it out by comparing against this
     * string.
     */
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND_CURRENT = KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_LONGEST_CACHE_VALID = 24 * 60 * 60 * 1000;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist, so the cached file is
     * used however old it is.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * This and the next three carry string-array resource ids for the expand action; getIntExtra
     * falls back to 0 when one is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    // Broadcasts that this class can send via LocalBroadcastManager, where classes within the app receive them as they're registered and listening
    private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * The only broadcast action that is public, so receivers outside this class can match the
     * not-loaded case.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
    
    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist callers;
     * load and expand replace it before they broadcast.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, in onStartCommand; each new service instance starts with false.
     */
    private volatile boolean cancelled;
    
    static Intent createLoadIntent(Context context, String filename) {
    	// Make an explicit intent for this application to process
    	Intent intent = new Intent(ACTION_LOAD_FROM_FILE, null, context, Radio97555_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Max age 0 means loads started through this factory accept the cached file regardless of
    	// its timestamp.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	return intent;
    }

    /**
     * Creates the service, naming its worker thread after this class.
     */
    public Radio97555_PlaylistManager() {
        super("Radio97555_PlaylistManager");
    }
    
    /**
     * Returns null on cancel, loader failure, a stale cache or an IO exception, and leaves the
     * broadcasting to onHandleIntent. Example: with limit 86,400,000 and a timestamp 25 h old,
     * cacheAge is 90,000,000 and exceeds the limit, so the status becomes STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long longestCacheValidTime) {
    	
		this.loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		
		if (loader != null) {
			try {
				// The time is read before loading, so time spent in load is not counted toward the
				// cache age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Loaded Playlist
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed loading - nothing more to do
				}
				else {
					long cacheAge = currentTime - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if (longestCacheValidTime > 0 && (cacheAge < 0 || cacheAge > longestCacheValidTime)) {
						// Don't use stale cache - return without broadcasting that the playlist has been loaded
						updateStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// Let AudioService know about the loaded playlist
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException fne) {
				// When the loader reports cancelled or failed without throwing, no status is
				// written here, so the status stays LOADING unless the caller changes it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException npe) {
				npe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// errorStatus leaves UNKNOWN only when one of the catch blocks ran.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				updateStatus(errorStatus);
			}
		}
		return result;
	}

	/**
	 * Reads from the preferences file, not from the service field, so it works from any context.
	 * It returns UNKNOWN when no status was ever stored; valueOf throws if the stored text is not
	 * an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String status = null;
		PlaylistStatus enumStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPreferencesKey(), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			enumStatus = PlaylistStatus.valueOf(status);
		}
		return enumStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The returned text ends in '.', so constants built on it read as prefix + "action.LOAD".
	 */
	public static String getPrefix() {
		// Called by static initializers for strings, so can't access local variables/class initialisers
		return "com.galravik.unitedkingdomradio.Radio97555.PlaylistManager" + '.';
	}
	
	// The preferences file name is the prefix without its trailing '.'
	private static String getPreferencesKey() {
		String prefsKey = getPrefix();
		// Example: "...Radio97555.PlaylistManager." loses its last character and becomes
		// "...Radio97555.PlaylistManager".
		return prefsKey.substring(0, prefsKey.length() - 1);
	}
	
	/**
	 * Expose playlist to other classes so no-one has to read it back from disk
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Plain static write with no locking; the worker thread also assigns this field after load
		// and expand.
		Radio97555_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return; 
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException npe) {
				npe.printStackTrace();
			}
		}
		// Reached both on rejected input and after an IOException, because the success path
		// returns early.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field before the error broadcasts, which read status.name(), so every caller must
	 * call this before broadcastError.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(getPreferencesKey(), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling worker thread, so a readStatus called
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must set the failure status first.
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(statusIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	@Override
	public void onCreate() {
		// Runs on application's main thread
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, since every broadcast there goes
		// through this instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A loader is marked cancelled only while it is reading or writing, and never while the
		// service status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					// Don't cancel while saving
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled only while it is adding tracks or building.
		if (playlistBuilder != null) {
			if (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
     * Called on the worker thread for each intent passed to {@link #startService(Intent)}.
     * <p/>
     * This doesn't run on the application's main thread, so results are sent out as local broadcasts.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_FROM_FILE.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long longestCacheValidTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LONGEST_CACHE_VALID);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, longestCacheValidTime);
		
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// overrides any result.
				if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					// Cancelled
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (result != null) {
						
						if (result != null) {
							// Tell other objects about the new Playlist
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before sending, so receivers calling
							// getCurrentPlaylist already see the new one.
							Radio97555_PlaylistManager.currentPlaylist = result;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
		            else {
		            	// Broadcast that the playlist couldn't be loaded
		    			Intent loadedIntent = new Intent();
		    			loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status comes from whatever loadPlaylist left, for example STALE,
		    			// NOT_FOUND or ERROR_LOADING.
		    			loadedIntent.putExtra(EXTRA_STATUS, status.name());
		    			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcaster.sendBroadcast(loadedIntent);
		            }
				}
			} else if (ACTION_EXPAND_CURRENT.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist; without one, the
				// branch at the end reports ERROR_EXPANDING with no id.
				Playlist playlist = Radio97555_PlaylistManager.currentPlaylist;
				if (playlist != null) {
			    	// Saved up front so error broadcasts can name the playlist even after the
			    	// local variable is replaced or set to null.
			    	String expandingPlaylistId = playlist.id;
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean needToSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander copies id, name and metadata from the current
								// playlist and appends tracks from four parallel resource arrays.
								this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistBuilder != null) {
									final String[] files = resources.getStringArray(filesArrayId);
									final String[] titles = resources.getStringArray(titlesArrayId);
									final String[] descriptions = resources.getStringArray(descriptionsArrayId);
									final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
									playlistBuilder.creator = playlist.creator;
									playlistBuilder.info = playlist.info;
									playlistBuilder.annotation = playlist.annotation;
									playlistBuilder.location = playlist.location;
									playlistBuilder.path = playlist.folder;
									playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
	
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
					}
		
					// Checked after build, so a cancel that arrives mid-build takes precedence
					// over a non-null result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// Expansion was cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Let AudioService know about the playlist that was expanded
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
			    			Intent loadedIntent = new Intent();
			    			loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out.
							Radio97555_PlaylistManager.currentPlaylist = playlist;
			    			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			broadcaster.sendBroadcast(loadedIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVING and either SAVED or ERROR_SAVING.
						if (needToSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist, so for a null playlist or filename the
				// status moves from SAVING to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
	    		final Playlist playlist = Radio97555_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand
				
			}
		}

    }
	
	/**
	 * Handles cancellation requests straight away on the main thread, before any queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so it can flag the loader and expander
		// while the worker thread is busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder!= null)
				playlistBuilder.cancel();
			// Cancel ourself
			stopSelf();
		}

		// The cancel intent is also passed to super, which queues it; it later reaches
		// onHandleIntent, where nothing is done with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
