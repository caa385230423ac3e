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
 * An {@link IntentService} subclass for handling playlist operations. Used for loading, expanding and saving playlists.
 *  
 */
public class Radio97580_PlaylistManager extends IntentService {
	/**
	 * A flag indicating whether or not the service has been cancelled. It is set to true once a cancel action is received. 
	 */
    private volatile boolean cancelled;

    /**
     * The status of the service. All changes to it are persisted in a shared preference so that it is accessible by all 
     * instances of PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The static playlist shared by all instances of the PlaylistManager service used to store the current playlist. 
     */
    private static Playlist sharedPlaylist;
        
    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * The broadcast manager used for sending info about the status of the service via broadcasts. 
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a new intent service.
     */
    public Radio97580_PlaylistManager() {
        // The name labels the IntentService worker thread, which handles queued intents one at a
        // time in arrival order.
        super("Radio97580_PlaylistManager");
    }
    
    /**
     * Creates an intent for loading a playlist. 
     * 
     * @param context Context to use for creating the intent.
     * @param filename Name of playlist file.
     * @return Intent.
     */
    static Intent createLoadIntent ( Context context, String filename ) {
	    Intent intent = new Intent ( ACTION_LOAD, null, context, Radio97580_PlaylistManager.class );
        intent.putExtra ( EXTRA_FILENAME, filename );
        // A maximum age of 0 means the age is ignored, so a playlist of any age loads. Without
        // this extra, onHandleIntent falls back to one day.
        intent.putExtra ( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }
    
	/**
	 * Loads the specified playlist and returns it if it is successfully loaded and not stale. Otherwise it 
	 * returns null.
	 * 
	 * @param filename Name of the playlist file.
	 * @param maxAgeMillisecs Maximum age of playlist before considered 'stale'. If zero then age is ignored. If the playlist found 
	 * 		  is stale, the playlist returned will be null and the status set to PlaylistStatus.STALE.
	 * 
	 * @return The loaded playlist if successfully loaded and null otherwise.
	 */
    private Playlist loadPlaylist ( String filename, long maxAgeMillisecs ) {
    	Playlist playlist = null;
        
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
        // thread while load runs on the worker thread.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if ( this.playlistLoader != null ) {
	        try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long currentTimeInMillisecs = System.currentTimeMillis();

                this.playlistLoader.load ( this, filename );
	       	 	if ( !this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed() ) {
	       	 		// Example: a timestamp of 1,000 and a current time of 61,000 give an age of
	       	 		// 60,000 ms, which is fresh under a one-day limit of 86,400,000.
	       	 		long playlistAgeInMillisecs = currentTimeInMillisecs - this.playlistLoader.timestamp;
	       	 		// A negative age, meaning a timestamp later than now, counts as stale unless
	       	 		// the age is being ignored.
	       	 		if ( ( maxAgeMillisecs <= 0L ) || ( ( playlistAgeInMillisecs >= 0L ) && ( playlistAgeInMillisecs <= maxAgeMillisecs ) ) ) {
	       	 			playlist = this.playlistLoader.getPlaylist ( this );
	                    this.setStatus ( PlaylistStatus.FRESH );
	                    AudioService.onPlaylistLoaded(playlist);
	       	 		} else {
	       	 			this.setStatus ( PlaylistStatus.STALE );
	       	 		}
	        	}
	        }// try
	        catch (FileNotFoundException e) {
	        	// This catch must stay before the IOException catch, because FileNotFoundException
	        	// is its subclass.
	        	this.setStatus (  PlaylistStatus.NOT_FOUND );
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	            this.setStatus ( PlaylistStatus.ERROR_LOADING );
	        }
        }
	    
	    // Null is returned for stale, not-found, error, cancelled and failed loads. For a
	    // cancelled or failed loader, the status stays as the caller left it.
	    return playlist;
    }
    
    /**
     * Sets the current playlist. Static method which can be called by other objects.
     * 
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist ( Playlist playlist ) {
    	// Held in a static field, so it outlasts each service instance but not the process.
    	Radio97580_PlaylistManager.sharedPlaylist = playlist;
    }
        
    /**
     * Gets the current playlist. Static method which can be called from other classes.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist () {
        return Radio97580_PlaylistManager.sharedPlaylist;
    }
    
    /**
     * Checks whether the playlist is being expanded and returns the result.
     * Static method which can be called from other classes.
     * 
     * @param context Context to use.
     * 
     * @return True if the playlist is being expanding and false otherwise.
     */
    static boolean isExpanding ( ContextWrapper context ) {
        // Reads the persisted status, so it reflects whatever was last written by any instance.
        return getStatus ( context ) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks whether the playlist is being loaded or expanded and returns the result.
     * Static method which can be called from other classes.
     * 
     * @param context Context to use.
     * 
     * @return True if the playlist is being loaded or expanded and false otherwise.
     */
    static boolean isLoading ( ContextWrapper context ) {
    	PlaylistStatus status = getStatus ( context );
        // EXPANDING counts as loading as well.
        return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
    }
    
    /**
     * Checks whether the playlist is being saved or expanded and returns the result.
     * Static method which can be called from other classes.
     * 
     * @param context Context to use.
     * 
     * @return True if the playlist is being saved or expanded and false otherwise.
     */
    static boolean isSaving ( ContextWrapper context ) {
    	PlaylistStatus status = getStatus ( context );
        // EXPANDING counts as saving as well.
        return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
    }
    
    /**
     * Gets the status of the playlist held in shared preferences so that it can be accessed from any instance of the 
     * PlaylistManager service.
     * 
     * @param context Context to use.
     * @return Status of playlist.
     */
    static PlaylistStatus getStatus ( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences ( SHARED_PREFS_NAME, Context.MODE_PRIVATE );
        if ( ( sharedPrefs != null ) && sharedPrefs.contains ( STATUS_KEY ) ) {
            // The stored string must be the exact name of a PlaylistStatus constant, or valueOf
            // throws IllegalArgumentException. Renaming a constant therefore breaks values stored
            // earlier.
            status =  PlaylistStatus.valueOf ( sharedPrefs.getString ( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
        }
        
        return status;
    }
    
    /**
     * Gets the action prefix. Public method which can be called from other classes.
     * 
     * @return The action prefix.
     */
    public static String getActionPrefix () {
        // The action and broadcast names below begin with this prefix; the extra names do not.
        return SHARED_PREFS_NAME + ".";
    }
    
    /**
     * Save the status to the Android shared preferences for the specified key.
     * 
     * @param key Key to shared preference object.
     * @param status Status value to store.
     */
    private void saveStatus ( String key, PlaylistStatus status ) {
        // This must use the same preferences name and key that getStatus reads.
        SharedPreferences sharedPrefs = this.getSharedPreferences ( SHARED_PREFS_NAME, MODE_PRIVATE );
        if ( sharedPrefs != null ) {
	        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
	        if ( sharedPrefsEditor != null ) {
		         sharedPrefsEditor.putString ( key, status.name() );
		         // commit() writes synchronously before returning. setStatus is only reached from
		         // onHandleIntent, so this runs on the worker thread.
		         sharedPrefsEditor.commit();
	        }
        }
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
        
        // Broadcasts go through LocalBroadcastManager, so they reach receivers in this process
        // only. onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance ( this );
	}

	/**
     * Sets the status and saves it to the Android shared preferences.
     * 
     * @param status Status of service.
     */
    private void setStatus ( PlaylistStatus status ) {
        // The field serves onDestroy and the broadcasts; the persisted copy serves the static
        // getters.
        this.status = status;
        this.saveStatus ( STATUS_KEY, status );
    }
    
    /**
     * Broadcasts the fact that the playlist has been saved.
     * 
     * @param filename Name of playlist file.
     */
    private void broadcastPlaylistSaved ( String filename ) {
    	Intent broadcastIntent = new Intent();
    	
        broadcastIntent.setAction ( BROADCAST_PLAYLIST_SAVED );
        // Intent matching requires every category of the intent to be in the receiver's filter, so
        // receivers must list CATEGORY_DEFAULT.
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra ( EXTRA_FILENAME, filename );
        this.broadcastManager.sendBroadcast ( broadcastIntent );
    }
    
    /**
     * Broadcasts an error together with the current status of the service.
     * 
     * @param filename Optional name of playlist file. If null then not used.
     * @param playlistId Optional id of playlist. If null then not used.
     */
    private void broadcastError ( String filename, String playlistId ) {
    	Intent broadcastIntent = new Intent();
    	
        broadcastIntent.setAction ( BROADCAST_ERROR );
        broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        // Sends the in-memory status, so callers set the status before broadcasting.
        broadcastIntent.putExtra ( EXTRA_STATUS, status.name() );
    	if ( filename != null ) broadcastIntent.putExtra ( EXTRA_FILENAME, filename );
    	if ( playlistId != null ) broadcastIntent.putExtra ( EXTRA_PLAYLIST_ID, playlistId );
        this.broadcastManager.sendBroadcast ( broadcastIntent );
    }

    /**
     * Saves the given playlist.
     * 
     * @param playlist Playlist to save.
     * @param playlistFilename Filename to save it under.
     */
    private void savePlaylist ( Playlist playlist, String playlistFilename ) {
    	// A null playlist, a null filename or an empty filename is reported as ERROR_SAVING
    	// without touching any file.
    	if ( ( playlist == null ) || ( playlistFilename == null ) || "".equals ( playlistFilename ) ) {
    		this.setStatus ( PlaylistStatus.ERROR_SAVING );
            this.broadcastError ( playlistFilename, null );
    		return;
    	}
    	
    	this.setStatus ( PlaylistStatus.SAVING );
    	
    	// Stored in the field so a cancel or onDestroy can reach the loader doing the save.
    	this.playlistLoader = new Playlist.PlaylistLoader ( playlist );
        
    	if ( this.playlistLoader == null ) {
    		return;
    	}
    	
    	try {
	        this.playlistLoader.save ( this, playlistFilename );
	        // SAVED is stored before the broadcast, so receivers calling getStatus see it.
	        this.setStatus ( PlaylistStatus.SAVED );
	        this.broadcastPlaylistSaved ( playlistFilename );
    	} catch (IOException e) {
    		e.printStackTrace();
			this.setStatus ( PlaylistStatus.ERROR_SAVING );
            this.broadcastError ( playlistFilename, null );
    	}
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a save as cancelled.
        if ( ( this.status != PlaylistStatus.SAVING ) 
             && ( this.playlistLoader != null ) && ( this.playlistLoader.isReading() || this.playlistLoader.isWriting() ) ) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( ( this.playlistExpander != null ) && ( this.playlistExpander.isAddingTracks() || this.playlistExpander.isBuilding() ) ) {
            this.playlistExpander.cancel();
        }
        
        // IntentService.onDestroy quits the worker looper, so intents still queued are dropped.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {        	
            final String action = intent.getAction();
            if ( Radio97580_PlaylistManager.ACTION_LOAD.equals ( action ) ) {
                // LOADING is stored first; every later outcome overwrites it.
                this.setStatus ( PlaylistStatus.LOADING );
                
                String filename = intent.getStringExtra ( EXTRA_FILENAME );
                // The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, which fits in an int before widening to long. createLoadIntent
                // always passes 0.
                long maxAgeMillisecs = intent.getLongExtra ( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );    // 1 day
                
                if ( ( filename == null ) || "".equals ( filename ) ) {
                    this.setStatus ( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError ( filename, null );
                    return;
                }
                
                Playlist playlist = this.loadPlaylist ( filename, maxAgeMillisecs );
                
                // Cancellation can arrive through the flag or the loader state set in
                // onStartCommand. cancelled is never cleared, and playlistExpander may still hold
                // the expander from an earlier expand on this instance.
                if ( this.cancelled || ( ( this.playlistLoader != null ) && this.playlistLoader.isCancelled() ) 
                     || ( ( this.playlistExpander != null ) && this.playlistExpander.isCancelled() ) ) {
                    this.setStatus ( PlaylistStatus.CANCELLED_LOADING );
                    this.broadcastError ( filename, null );
                    return;
                }
                
                if ( playlist != null ) {
                	
                	if ( playlist != null ) {
	                	Intent intent2 = new Intent();
	                	
	                    intent2.setAction ( BROADCAST_PLAYLIST_LOADED );
	                    intent2.addCategory ( Intent.CATEGORY_DEFAULT );
	                    // The shared playlist is replaced before the broadcast, so receivers
	                    // calling getCurrentPlaylist get the new one.
	                    Radio97580_PlaylistManager.sharedPlaylist = playlist;
	                    intent2.putExtra ( EXTRA_FILENAME, filename );
	                    intent2.putExtra ( EXTRA_PLAYLIST_ID, playlist.id );
	                    this.broadcastManager.sendBroadcast ( intent2 );
                	}
                    
                    return;
                } else {
                	Intent intent2 = new Intent();
                	
                    intent2.setAction ( BROADCAST_PLAYLIST_NOT_LOADED );
                    intent2.addCategory ( Intent.CATEGORY_DEFAULT );
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
                    // stays LOADING if the loader failed without throwing.
                    intent2.putExtra ( EXTRA_STATUS, status.name() );
                    intent2.putExtra ( EXTRA_FILENAME, filename );
                    this.broadcastManager.sendBroadcast( intent2 );
                }
            } else if ( ACTION_EXPAND.equals ( action ) ) {
                this.setStatus ( PlaylistStatus.EXPANDING );
                
                int playlistFilesResourceId;
                int playlistTitlesResourceId;
                int playlistDescrsResourceId;
                int playlistTracktypesResourceId;
                String targetPlaylistFilename;
                boolean savePlaylistAfterSuccessfulExpanding;
                String playlistId;
                
                // Expanding works on the current shared playlist, so a playlist must already be
                // loaded or set.
                Playlist playlist = Radio97580_PlaylistManager.getCurrentPlaylist();
                if ( playlist != null ) {
                	playlistId = playlist.id;
                } else {
                    this.setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError ( null, null );
                    return;
                }
                
                // All four ids must be supplied. With the default 0, getStringArray throws
                // Resources.NotFoundException.
                playlistFilesResourceId = intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 );
                playlistTitlesResourceId = intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 );
                playlistDescrsResourceId = intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                playlistTracktypesResourceId = intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID, 0 );
                targetPlaylistFilename = intent.getStringExtra ( EXTRA_FILENAME );
                // Saving needs the flag set and a filename that is not empty. A null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                savePlaylistAfterSuccessfulExpanding = ( !"".equals ( targetPlaylistFilename ) 
                                                         && intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, false ) );
                
                Playlist expandedPlaylist = null;
                if ( this.cancelled ) {
                    this.setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                    this.broadcastError ( null, playlist.id );
                    return;
                } else if ( playlist != null ) {
                    Resources resources = this.getResources ();
                    if ( resources != null ) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it from the
                        // main thread.
                        this.playlistExpander = new Playlist.PlaylistExpander ( playlist.id, playlist.name );
                        if ( this.playlistExpander != null ) {
                            String[] playlistFiles = resources.getStringArray ( playlistFilesResourceId );
                            String[] playlistTitles = resources.getStringArray ( playlistTitlesResourceId );
                            String[] playlistDescrs = resources.getStringArray ( playlistDescrsResourceId );
                            String[] playlistTracktypes = resources.getStringArray ( playlistTracktypesResourceId );
              
                            // The expanded playlist takes its metadata from the source playlist.
                            this.playlistExpander.creator = playlist.creator;
                            this.playlistExpander.info = playlist.info;
                            this.playlistExpander.annotation = playlist.annotation;
                            this.playlistExpander.location = playlist.location;
                            this.playlistExpander.path = playlist.folder;
                            expandedPlaylist = this.playlistExpander.addTracks ( playlistFiles, playlistTitles, playlistDescrs, playlistTracktypes ).build();
                        }
                    }
                }
                
                // Checked after expanding, so a cancel during expansion wins over any result.
                if ( ( this.playlistExpander != null ) && this.playlistExpander.isCancelled() ) {
                    this.setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                    this.broadcastError ( null, playlistId );
                    return;
                }
                
                if ( expandedPlaylist != null ) {
                    this.setStatus ( PlaylistStatus.EXPANDED );
                    AudioService.onPlaylistExpanded ( expandedPlaylist );
                    
                    if ( expandedPlaylist != null ) {
	                    Intent intent2 = new Intent();
	                	
	                    intent2.setAction ( BROADCAST_PLAYLIST_EXPANDED );
	                    intent2.addCategory ( Intent.CATEGORY_DEFAULT );
	                    // Replaced before the broadcast so receivers read the expanded playlist.
	                    Radio97580_PlaylistManager.sharedPlaylist = expandedPlaylist;
	                    intent2.putExtra ( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
	                    this.broadcastManager.sendBroadcast ( intent2 );
                    }
                    
                    if ( savePlaylistAfterSuccessfulExpanding ) {
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        this.savePlaylist ( expandedPlaylist, targetPlaylistFilename );
                    }
                } else {
                    this.setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError ( null, playlistId );
                }
                
                return;
            } else if ( ACTION_SAVE.equals ( action ) ) {
                this.setStatus ( PlaylistStatus.SAVING );
                
                String filename = intent.getStringExtra ( EXTRA_FILENAME );
                
                // With no current playlist, savePlaylist replaces SAVING with ERROR_SAVING.
                this.savePlaylist ( Radio97580_PlaylistManager.getCurrentPlaylist(), filename );
            } else if ( ACTION_CANCEL.equals ( action ) ) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId ) {
        // onStartCommand runs on the main thread before the intent is queued. Handling cancel here
        // takes effect while the worker is still busy, instead of after the running intent
        // finishes.
        if ( ( intent != null ) && Radio97580_PlaylistManager.ACTION_CANCEL.equals ( intent.getAction() ) ) {
            this.cancelled = true;
            if ( this.playlistLoader != null ) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( this.playlistExpander != null ) {
                this.playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels running work and drops intents still
            // queued.
            this.stopSelf();
        }
        
        // The cancel intent is queued as well; onHandleIntent ignores it.
        return super.onStartCommand ( intent, flags, startId );
    }
    
    
    /**
     * The Action for the operation of loading a playlist. 
     */
    private static final String ACTION_LOAD = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.action.LOAD";

    /**
     * The Action for the operation of expanding a playlist. 
     */
    private static final String ACTION_EXPAND = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.action.EXPAND";

    /**
     * The Action for the operation of saving a playlist. 
     */
    private static final String ACTION_SAVE = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.action.SAVE";

    /**
     * The Action for the operation of cancelling loading or expanding a playlist. 
     */
    private static final String ACTION_CANCEL = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.action.CANCEL";

    /**
     * Extra field used for specifying the id of a playlist. 
     */
    private static final String EXTRA_PLAYLIST_ID = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra field used for specifying the name of a playlist file. 
     */
    private static final String EXTRA_FILENAME = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";

    /**
     * Extra field used for specifying the maximum age of a playlist after which it is considered as 'stale'. 
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra field used for specifying the status of a service operation. 
     */
    private static final String EXTRA_STATUS = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";

    /**
     * Extra field used for specifying a resource id of the array containing the playlist files. 
     */
    private static final String EXTRA_FILES_RES_ID = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra field used for specifying a resource id of the array containing the titles. 
     */
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra field used for specifying a resource id of the array containing the descriptions. 
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra field used for specifying a resource id of the array containing the track types. 
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra field used for specifying whether or not to save the playlist after the expanding operation has successfully finished. 
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * LOADED carries FILENAME and PLAYLIST_ID. NOT_LOADED carries STATUS and FILENAME. EXPANDED
     * carries PLAYLIST_ID. SAVED carries FILENAME. ERROR carries STATUS plus whichever of FILENAME
     * and PLAYLIST_ID is not null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREFS_NAME = 
    		"com.galravik.unitedkingdomradio.Radio97580.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";
}
