/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in a private SharedPreferences file, so static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from other components through a ContextWrapper. A
 * successfully loaded or expanded playlist is kept in the static loadedPlaylist, which EXPAND and
 * SAVE then read as input, so those actions depend on an earlier load or setLoadedPlaylist call.
 * Cancel requests skip the queue in onStartCommand and flag or cancel whatever loader or expander
 * is current.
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
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading, expanding and saving requests on a separate handler thread.
 */
public class Radio97569_PlaylistManager extends IntentService {
	
	/**
	 * Obtained in onCreate, which runs before any onHandleIntent call, so every broadcast helper
	 * below can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; load and expand set it before
	 * broadcasting, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist loadedPlaylist = null;
	
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Used for both loading and saving and replaced by each of them; onStartCommand and onDestroy
     * cancel it by setting its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set by a cancel request in onStartCommand and never cleared in this class; checked after a
     * load and before an expansion starts.
     */
    private volatile boolean cancelled;
    
    // Actions for which an Intent can be created.
    private static final String ACTION_PREFIX =
    		"com.galravik.unitedkingdomradio.Radio97569.PlaylistManager.";
    /**
     * onHandleIntent and onStartCommand match these action strings, and getActionPrefix exposes
     * their shared prefix.
     */
    private static final String ACTION_LOAD =
    		ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
    		ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
    		ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";

    // Actions for which broadcasts are sent.
    private static final String BROADCAST_ACTION_LOAD =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_EXPAND =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVE =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load finishes without a playlist and without being cancelled; EXTRA_STATUS
     * carries the reason, e.g. STALE or NOT_FOUND.
     */
    private static final String BROADCAST_ACTION_LOAD_FAIL =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for cancellations and failures; it always carries the status name and adds file name or
     * playlist id only when they are non-null.
     */
    private static final String BROADCAST_ACTION_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";

    // Parameters that can be passed as extras in Intents (to start actions),
    // and in broadcast Intents.
    private static final String EXTRA_PREFIX =
    		"com.galravik.unitedkingdomradio.PlaylistManager.";
    /**
     * Holds a PlaylistStatus name, readable back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS =
    		EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME =
    		EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Missing from the intent means DEFAULT_MAX_PLAYLIST_AGE_MILLISECS; zero or a negative value
     * turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four extras are string-array resource ids; a missing one reads as 0, for which
     * Resources.getStringArray throws Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Honoured only when the EXTRA_FILENAME value is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The status lives here under PREFERENCE_STATUS as the enum constant name.
     */
    private static final String PREFERENCES_FILE =
    		"com.galravik.unitedkingdomradio.Radio97569.PlaylistManager"; // file name
    private static final String PREFERENCE_STATUS = "STATUS";
    
    /**
     * 24 h x 60 min x 60 s x 1000 ms = 86400000.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 24 hours
	
    public Radio97569_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio97569_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
    	Intent intent = new Intent(Radio97569_PlaylistManager.ACTION_LOAD, null, context, Radio97569_PlaylistManager.class);
		intent.putExtra(Radio97569_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		// Zero makes loadPlaylist skip its age check, so a load started this way accepts a saved
		// playlist of any age.
		intent.putExtra(Radio97569_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 => no age limit
		return intent;
    }
    
    /**
     * Returns the playlist only when the loader finishes and the file is young enough, setting
     * FRESH; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, and when
     * the loader reports cancelled or failed it leaves the status untouched.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAge) {
		Playlist plist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The age is measured from before the load began, not from when reading ends.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTime - playlistLoader.timestamp;
					// Example: with the 86400000 limit, a file written 25 hours ago has age
					// 90000000 and is STALE; a timestamp in the future gives a negative age, which
					// is also STALE.
					if ((maxPlaylistAge > 0) && ((age < 0) || (age > maxPlaylistAge))) {
						setStatus(PlaylistStatus.STALE);
    				} else {
    					plist = playlistLoader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					
    					// AudioService hears about the playlist before onHandleIntent sends the
    					// load broadcast.
    					AudioService.onPlaylistLoaded(plist);
    				}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return plist;
	}
    
    /**
     * Reads the persisted copy, so it works from any component and shows the last status written
     * even after the service has stopped; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, android.content.Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			statusValue = PlaylistStatus.valueOf(
					prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return statusValue;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Each status change goes to memory and to preferences together, so broadcastError and
     * readStatus see the same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	writeStatus(PREFERENCE_STATUS, status);
    }
    
    private void writeStatus(String prefId, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefId, status.name());
				// commit writes synchronously on the calling thread, so the new status is readable
				// once setStatus returns; its boolean result is ignored.
				prefsEditor.commit();
			}
		}
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	// Like the two checks below, this answers from the persisted status via readStatus rather
    	// than the status of a running instance.
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel any running task. The loader is also used for saving, so it
    	// is left alone while a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
        		&& (playlistLoader.isReading() || playlistLoader.isWriting())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is adding tracks or building.
        if ((playlistExpander != null) && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
        	playlistExpander.cancel();
        }
    	
    	super.onDestroy();
    }
    
    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an error
     * broadcast; otherwise a fresh loader wrapping the playlist writes the file, which is why
     * onDestroy spares the loader while the status is SAVING.
     */
    private void savePlaylist(Playlist pl, String playlistFileName) {
    	boolean error = true;
    	
		if ((pl != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
    }
    
    private void broadcastPlaylistSaved(String playlistFileName) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio97569_PlaylistManager.BROADCAST_ACTION_SAVE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_FILENAME, playlistFileName);

		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Reports whatever the status field holds, so each caller here calls setStatus first.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Radio97569_PlaylistManager.BROADCAST_ACTION_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_STATUS, status.name());
    	if (playlistFileName != null) {
    		broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_FILENAME, playlistFileName);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the file name is checked, so an empty name still
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				
				if ((playlistFileName != null) && !"".equals(playlistFileName)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxPlaylistAge);
					
					// A cancel that arrives from onStartCommand during the load lands here and
					// replaces whatever status loadPlaylist set with CANCELLED_LOADING.
					if (!cancelled
							&& ((playlistLoader == null) || !playlistLoader.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						
						if (loadedPlaylist != null) {

							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
                            	broadcastIntent.setAction(Radio97569_PlaylistManager.BROADCAST_ACTION_LOAD);
                            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            	// Published before the broadcast, so a receiver calling
                            	// getLoadedPlaylist gets this playlist.
                            	Radio97569_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                            	broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                            	broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {

							Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(Radio97569_PlaylistManager.BROADCAST_ACTION_LOAD_FAIL);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING,
                        	// or still LOADING if the loader failed without throwing.
                        	broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_STATUS, status.name());
                        	broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_FILENAME, playlistFileName);

							broadcastManager.sendBroadcast(broadcastIntent);
						
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no loaded playlist there is nothing to extend, and the error broadcast
				// carries neither file name nor id.
				Playlist basePlaylist = Radio97569_PlaylistManager.getLoadedPlaylist();
				
				if (basePlaylist != null) {
					Playlist extPlaylist = null;
					String basePlaylistId = basePlaylist.id;
				
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this check; with the save flag set, savePlaylist
					// then rejects it and reports ERROR_SAVING.
					if (!"".equals(playlistFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				
					// Snapshotted so the report below matches the branch taken here even if a
					// cancel arrives during expansion.
					boolean cancelledEarly = cancelled;
					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
	                        if (playlistExpander != null) {
	                        	String[] mFiles = resources.getStringArray(filesResId);
	                        	String[] mTitles = resources.getStringArray(titlesResId);
	                        	String[] mDescriptions = resources.getStringArray(descriptionsResId);
	                        	String[] mTrackTypes = resources.getStringArray(trackTypesResId);
	                        	// The base playlist's metadata is copied so the expanded playlist
	                        	// keeps its creator, info, annotation and location, with folder
	                        	// becoming path.
	                        	Playlist.PlaylistExpander expander = playlistExpander;
	                        	expander.creator = basePlaylist.creator;
	                        	expander.info = basePlaylist.info;
	                        	expander.annotation = basePlaylist.annotation;
	                        	expander.location = basePlaylist.location;
	                        	expander.path = basePlaylist.folder;
	                        	extPlaylist = expander.addTracks(mFiles, mTitles, mDescriptions, mTrackTypes).build();
	                        }
						}
					}
					
					// Three outcomes: cancelled before starting, already reported; expander
					// cancelled midway; or completed, which succeeded only if build returned a
					// playlist.
					if (cancelledEarly) {
						// Already reported above.
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);

					} else {
						if (extPlaylist != null) {
	                        
	                        setStatus(PlaylistStatus.EXPANDED);
	                        
	                        // AudioService receives the expanded playlist, which is also
	                        // published through setLoadedPlaylist below.
	                        AudioService.onPlaylistExpanded(extPlaylist);
	                        
	                        if (extPlaylist != null) {
	                        	Intent broadcastIntent = new Intent();
	                        	broadcastIntent.setAction(Radio97569_PlaylistManager.BROADCAST_ACTION_EXPAND);
	                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        	// The expanded playlist replaces the base, so a later EXPAND
	                        	// extends the already expanded playlist.
	                        	Radio97569_PlaylistManager.setLoadedPlaylist(extPlaylist);
	                        	broadcastIntent.putExtra(Radio97569_PlaylistManager.EXTRA_PLAYLIST_ID, extPlaylist.id);
	                        	
	                        	broadcastManager.sendBroadcast(broadcastIntent);
	                        }
	                        
	                        // The save runs after the EXPANDED broadcast, moving the status on to
	                        // SAVING and then SAVED or ERROR_SAVING.
	                        if (saveAfterExpanding) {
	                        	savePlaylist(extPlaylist, playlistFileName);
	                        }
	                    } else {
	                    	
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, basePlaylistId);
	                    	
	                    }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever was last loaded or expanded; with nothing loaded savePlaylist
				// reports ERROR_SAVING.
				Playlist pl = Radio97569_PlaylistManager.getLoadedPlaylist();
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(pl, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/*
     * Called each time a client starts the service. A cancel request is
     * handled here at once instead of being queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still working on an earlier request.
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (playlistLoader != null) {
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	                playlistExpander.cancel();
	            }
	            stopSelf();
        	}
        }
        
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
