/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It records each step as
 * a PlaylistStatus in private SharedPreferences and reports results through local broadcasts.
 * onHandleIntent handles the LOAD, EXPAND, SAVE and CANCEL actions. LOAD goes through
 * loadPlaylist, while EXPAND builds a new playlist from the static lastPlaylist plus resource
 * string arrays and can then chain into savePlaylist. lastPlaylist is shared by every instance and
 * is the input for EXPAND and SAVE. Cancellation arrives in onStartCommand on the main thread,
 * which marks the volatile flag, loader and expander that the worker checks once its work returns.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97592_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate, so every broadcast helper depends on the service having been created
	 * first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so setStatus has to run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save job and read from the main thread by onDestroy and
     * onStartCommand, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand assigns this, and nothing in this class clears it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives any single service instance for as long as the process runs.
     */
    private static Playlist lastPlaylist;
	
	public Radio97592_PlaylistManager() {
		super("Radio97592_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness test
	 * because loadPlaylist checks age only when maxAge > 0. Without this extra, onHandleIntent
	 * would use its default of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.LOAD",
				null,   // uri
				context,
				Radio97592_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", path);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// ----------------------------------------------------------------------------
	// loadPlaylist(filename,maxAge) - load playlist from file and return playlist
	// object. returns null if file does not exist or is more than maxAge milliseconds
	// old.
	// calls AudioService.onPlaylistLoaded(playlist)
	
	private Playlist loadPlaylist(String location, long maxAge) {
		
		// Returns null on every path except a fresh successful load. A cancelled or failed loader
		// leaves the status at LOADING, which onHandleIntent then reports.
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	PlaylistStatus newStatus;
	        try {
	        	
	        	// Taken before load so that time spent reading the file is not counted in the
	        	// playlist's age.
	        	final long start = System.currentTimeMillis();
	        	
	            // Load the playlist from saved file
	        	loader.load(this, location);
	            // Example: with maxAge 86400000 and a file timestamp two days before start, age is
	            // 172800000, which exceeds maxAge, so the status becomes STALE. A timestamp later
	            // than start gives a negative age, which is also treated as stale.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	                // Found an old playlist saved as a file
	                 
	            	final long age = start - loader.timestamp;

	                // If the file is too old, set the status accordingly and leave the
	                // playlist as null
	                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
	                    setStatus(PlaylistStatus.STALE);
	                    return playlist;
	                }
	
	                // Build the playlist from the loaded data structures
	                playlist = loader.getPlaylist(this);
	                // FRESH is stored before AudioService receives the playlist, so anything it
	                // triggers that reads the status sees FRESH.
	                setStatus(PlaylistStatus.FRESH);
	
	                // If successful, pass the playlist to AudioService
	                AudioService.onPlaylistLoaded(playlist);                
	            }
	            return playlist;
	        }
	        catch (FileNotFoundException e) {
	            newStatus = PlaylistStatus.NOT_FOUND;
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            newStatus = PlaylistStatus.ERROR_LOADING;
	        }
	        // Reached only from the two catch blocks. A missing file becomes NOT_FOUND, and any
	        // other I/O failure becomes ERROR_LOADING.
	        setStatus(newStatus);
        }
        
        return playlist;
        
	}
	
	// ----------------------------------------------------------------------------
	// readStatus() - read status from preferences

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Defaults to UNKNOWN when no status has been stored yet. valueOf throws
		// IllegalArgumentException if the stored string names no PlaylistStatus constant.
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	// ----------------------------------------------------------------------------
	// getPrefsPrefix() - accessor
	
	public static String getPrefsPrefix() {
		// Same name as the preferences file used by readStatus and saveStatus, with a trailing
		// dot.
		return "com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.";
	}
	
	// ----------------------------------------------------------------------------
	// setCurrentPlaylist(playlist)
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND and SAVE requests will use.
		Radio97592_PlaylistManager.lastPlaylist = playlist;
	}	
	
	// ----------------------------------------------------------------------------
	// savePlaylist(location)
	
	private void savePlaylist(Playlist playlist, String location) {

		// A null playlist, null location or empty location is rejected without touching the file.
		// The error broadcast carries FILENAME only when location is non-null, so an empty string
		// is still sent.
		if ((playlist == null)
		|| (location == null)
		|| ("".equals(location))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(location, null);
		}
		else {
			
			// Update the status to "saving"
			setStatus(PlaylistStatus.SAVING);
			
	        // Prepare a loader that can be used for saving the playlist
			loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
				return;
	        }
	        else {
		        try {
		        
			        // Save the playlist to the given location
					loader.save(this, location);
					
					// If successful, broadcast the "playlist saved" notification 
					setStatus(PlaylistStatus.SAVED);
					// SAVED is committed before the broadcast, so a receiver calling isSaving
					// already gets false.
					broadcastPlaylistSaved(location);
					
		        } 
		        catch (IOException e) {
					e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(location, null);
		        }
	    	}
		}
	}

	// ----------------------------------------------------------------------------
	// setStatus(s) - set status and save it to prefs
	
	private void setStatus(PlaylistStatus s) {
		// Keeps the field and the stored value in step. The static helpers read only the stored
		// copy.
		status = s;
		saveStatus("STATUS", s);
	}

	// ----------------------------------------------------------------------------
	// broadcastPlaylistSaved(location)
	
	private void broadcastPlaylistSaved(String location) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", location);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	// ----------------------------------------------------------------------------
	// saveStatus(p,s) - set status to prefs
	
	private void saveStatus(String key, PlaylistStatus s) {
		// Must use the same file name and key as readStatus, or the static query helpers would see
		// stale values.
		final SharedPreferences prefs = this.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	// ----------------------------------------------------------------------------
	// broadcastError(location, playlistId)
	
	private void broadcastError(String location, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());	
		if (location != null)
			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", location);
		if (playlistId != null)
			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	// ----------------------------------------------------------------------------
	// getCurrentPlaylist()
	
	static Playlist getCurrentPlaylist() {
		return Radio97592_PlaylistManager.lastPlaylist;
	}
	
	// ----------------------------------------------------------------------------
	// isExpanding()
	
	static boolean isExpanding(ContextWrapper context) {
		boolean ret = false;
		final PlaylistStatus status = readStatus(context);
		ret = (status == PlaylistStatus.EXPANDING);
		return ret;
	}

	// ----------------------------------------------------------------------------
	// isLoading()
	
	static boolean isLoading(ContextWrapper context) {
		boolean ret = false;
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so isLoading is true throughout an expansion as well.
		ret = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return ret;
	}

	// ----------------------------------------------------------------------------
	// isSaving()
	
	static boolean isSaving(ContextWrapper context) {
		boolean ret = false;
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts here. During an expand with save, savePlaylist later stores SAVING
		// itself.
		ret = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return ret;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcastManager is set by the time a
        // broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
    }
    
    @Override
    public void onDestroy() {
        // An in-progress save is left running. Only a loader that is reading or writing outside
        // the SAVING status is marked CANCELLED.
        if (status != PlaylistStatus.SAVING
        && loader != null
        && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels an expander that is still adding tracks or building, so the worker's
        // post-expansion check reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	
	// ----------------------------------------------------------------------------
	// onHandleIntent() - some overrides
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored.
		if (intent == null) {
		}
		else {
			final String action = intent.getAction();
			if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.LOAD".equals(action)) {

				// Update status to "loading"
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
				// 86400000 applies only when the extra is absent. Intents from createLoadIntent
				// always carry 0.
				final long maxAge = intent.getLongExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;
				// A missing or empty filename stops here with ERROR_LOADING, and no loader is
				// created.
				if ((filename == null) || ("".equals(filename))) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
					playlist = loadPlaylist(filename, maxAge);

            	// If cancelled, set the status accordingly, broadcast an error and leave the playlist as null
            	if ((cancelled)
            	|| ((loader != null) && (loader.isCancelled()))
            	|| ((expander != null) && (expander.isCancelled()))) {
            		// Any of the three cancel sources wins over the result, even when loadPlaylist
            		// returned a playlist.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

            	} else {
                    // The not-loaded broadcast carries the stored status, which lets receivers
                    // tell apart STALE, NOT_FOUND and ERROR_LOADING, or LOADING when the loader
                    // failed without throwing.
                    if (playlist != null) {
                    	if (playlist != null) {
                    		 final Intent broadcastIntent = new Intent();
                    		 broadcastIntent.setAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);    
                    		 // Stored before the broadcast is sent, so a receiver calling
                    		 // getCurrentPlaylist gets this playlist.
                    		 lastPlaylist = playlist;
                    		 broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
                    		 broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		 broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                    	final Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                	
                    	broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
                    	broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
                    	broadcastManager.sendBroadcast(broadcastIntent);
                    }
            	}

               	return;
            }
			
			if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.EXPAND".equals(action)) {

				// Update status to "expanding"
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// source partway through the expansion.
				final Playlist sourcePlaylist = lastPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = null;
				if (sourcePlaylist != null)
					playlistId = sourcePlaylist.id;
				
				// Each missing resource id defaults to 0, which getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);          	
				final int typesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveWhenDone = (("".equals(filename)) ? false : intent.getBooleanExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
            	// If cancelled, set the status accordingly and broadcast an error
                Playlist expandedPlaylist = null;
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the whole expansion.
				if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, (sourcePlaylist != null ? sourcePlaylist.id : null));
                	return;
				}

				// ...otherwise expand the existing playlist
				else if (sourcePlaylist == null) {
				} 
				else {
				
					// Load the relevant resource arrays
					final Resources resources = getResources();
					if (resources != null) {
						
						// Create an expander to do the work
                		expander = new Playlist.PlaylistExpander(
                				sourcePlaylist.id, 
                				sourcePlaylist.name);
	                    if (expander != null) {
		                    String[] locations = resources.getStringArray(filesResId);
		                    String[] titles = resources.getStringArray(titlesResId);
		                    String[] descriptions = resources.getStringArray(descriptionsResId);
		                    String[] types = resources.getStringArray(typesResId);

	                		// The expander carries over the source's creator, info, annotation,
	                		// location and folder.
	                		expander.creator = sourcePlaylist.creator;
	                		expander.info = sourcePlaylist.info;
	                		expander.annotation = sourcePlaylist.annotation;
	                		expander.location = sourcePlaylist.location;
	                		expander.path = sourcePlaylist.folder;
	                        // The four arrays are passed in positional order to addTracks, and
	                        // build then produces the expanded playlist.
	                        expandedPlaylist = expander.addTracks(
	                        		locations, 
	                        		titles, 
	                        		descriptions, 
	                        		types)
	                          .build();
	                    }
					}
				}
				
            	// If cancelled, set the status accordingly, broadcast an error and leave the playlist as null
                if ((expander != null) && (expander.isCancelled())) {

		        	// Update the status to "cancelled"
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			 		broadcastError(null, playlistId);
			 		
                // Check success and set the status accordingly
                } 
                else if (expandedPlaylist != null) {

		        	// Update status to "expanded"
		        	setStatus(PlaylistStatus.EXPANDED);
		        	
		        	// Pass the expanded playlist to the audio service
		        	AudioService.onPlaylistExpanded(expandedPlaylist);
		            // The expanded playlist replaces lastPlaylist, so later SAVE or EXPAND
		            // requests work on it rather than on the source.
		            if (expandedPlaylist != null) {
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);    
                		lastPlaylist = expandedPlaylist;
               			broadcastIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
		            }
	            	
	            	// Save the expanded playlist to file
	            	if (saveWhenDone) {
	            		// savePlaylist stores its own SAVING, then SAVED or ERROR_SAVING,
	            		// overwriting EXPANDED in preferences.
	            		savePlaylist(expandedPlaylist, filename);
	            	}
                } else {
		        	// Reached when build returned null or resources were unavailable.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            	
				return;
			}
			
			// ACTION_SAVE
			
			if ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.SAVE".equals(action)) {
				
				// Update status to "saving"
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds. If nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME"));
				
				return;
			}
			
			// ACTION_CANCEL
			
			final boolean cancel = "com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.CANCEL".equals(action);
			// The cancel work happens in onStartCommand before the intent is queued, so nothing
			// remains to do here.
			if (cancel) {
				
				return;
			}
		}
	}

	// ----------------------------------------------------------------------------
	// onStartCommand()
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker. It sets the
		// flag, cancels the current loader and expander, and asks the service to stop.
		if ((intent != null) && ("com.galravik.unitedkingdomradio.Radio97592.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            final Service service = this;
        	service.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and it later reaches onHandleIntent,
		// where nothing more is done with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
