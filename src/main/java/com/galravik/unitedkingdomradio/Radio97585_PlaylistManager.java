/*
 * Runs playlist work on the IntentService worker thread: it loads a named file, expands the
 * currently loaded playlist with tracks taken from string-array resources, and saves a playlist
 * back to a file. Each request moves a PlaylistStatus through setStatus, which keeps it in a
 * volatile field and also writes it to shared preferences, so the static query methods can report
 * progress without a service instance. Results go out as local broadcasts that carry only a
 * filename, a playlist id or a status name. The Playlist object itself is handed over through the
 * static loadedPlaylist field, which load and expand replace and save reads. A cancel request is
 * caught in onStartCommand on the main thread, where it sets a flag and cancels the active loader
 * or expander while the worker may still be busy.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galravik.unitedkingdomradio.Playlist.PlaylistExpander;
import com.galravik.unitedkingdomradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading playlists
 * asynchronously on a background thread. The loaded playlist is sent back 
 * via broadcast Intent.
 */
public class Radio97585_PlaylistManager extends IntentService
{
	/**
	 * The same string names the shared preferences file that holds the status and is the root of
	 * every action and broadcast name below; EXTRA_PREFIX is built separately, so extra keys do
	 * not share this root.
	 */
	public static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97585.PlaylistManager";
	
	private static final String ACTION_PREFIX = PREFS_NAME + ".";
	public static final String EXTRA_PREFIX = 
    		"com.galravik.unitedkingdomradio.PlaylistManager.extra.";

	public static final String ACTION_BROADCAST_PREFIX = 
    		ACTION_PREFIX + "broadcast.";
	
	/**
	 * Sent after a successful load; receivers get the filename and playlist id and fetch the
	 * object itself from getLoadedPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras for Intents that load a playlist:
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Maximum accepted playlist age; 0 or a negative value switches off the age check in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Extras for actions that expand a playlist:
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; the expanded playlist is then
	 * written through savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds a PlaylistStatus name, taken from the in-memory status at the moment of the broadcast.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Key in the PREFS_NAME preferences under which saveStatus stores the name of a PlaylistStatus
	 * constant.
	 */
	public static final String PREFS_STATUS_KEY = "STATUS";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
    /**
     * Lets other classes build or match action names without access to the private constant.
     */
    public static String getActionPrefix() 
    {
    	return ACTION_PREFIX;
    }
	
    /**
     * Hands playlists between the worker and listeners: load and expand set it before
     * broadcasting, so a receiver calling getLoadedPlaylist sees the new playlist, and
     * ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Mirrors the value last written to preferences and is read by the broadcast helpers for
     * EXTRA_STATUS; onDestroy reads it from the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only from onStartCommand on the main thread and read by the worker between steps, hence
     * volatile; nothing in this class clears it.
     */
    private volatile boolean cancelled = false;
    
    // A local broadcaster for sending the results:
    private LocalBroadcastManager localBroadcaster;
    /**
     * Replaced for each load or save; onStartCommand and onDestroy reach it from the main thread
     * to mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander playlistExpander;

    public Radio97585_PlaylistManager() 
    {
        super("Radio97585_PlaylistManager");
    }

    /**
     * Static so callers without a service instance can check progress; it reads the persisted
     * status, not the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt)
    {
    	PlaylistStatus status = getStatus(ctxt);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored name is turned back into the
     * enum, so it must match a PlaylistStatus constant or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctxt.getSharedPreferences(Radio97585_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(Radio97585_PlaylistManager.PREFS_STATUS_KEY))
			{
				result = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;    	    	
    }
    
    static boolean isExpanding(ContextWrapper ctxt)
    {
    	return getStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt)
    {
    	PlaylistStatus status = getStatus(ctxt);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Creates an Intent that starts this service to load the specified file
     * asynchronously. The resulting playlist will be broadcast back.
     * @see IntentService
     */
    static Intent createLoadIntent(Context activityCtxt, String fileName) 
    {
    	Intent result = new Intent(ACTION_LOAD, null, activityCtxt, 
    			Radio97585_PlaylistManager.class);
    	
    	result.putExtra(EXTRA_FILENAME, fileName);
    	// A max age of 0 turns off the staleness check, so a file loaded through this intent is
    	// accepted however old it is; the one-day default in onHandleIntent applies only when this
    	// extra is absent.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return result;
    }
        
    /**
     * Returns the playlist or null and records the outcome in the status: FRESH on success, or
     * STALE, NOT_FOUND or ERROR_LOADING. For example, with maxAgeMillisecs 86400000 and a loader
     * timestamp 90000000 ms before now, the age exceeds the limit, so STALE is set and null
     * returned; a timestamp later than now gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
    	Playlist result = null;
    	
		loader = new PlaylistLoader();
		
		if (loader != null)
		{
	    	try
			{
				// Taken before loading, so the age is measured from when the request started, not
				// from when the read finished.
				long now = System.currentTimeMillis();
	
				loader.load(this, fileName);
				
        		if (!loader.isCancelled() && !loader.hasFailed())
        		{
	    			long playlistAgeMillisecs = now - loader.timestamp;
					
					if (maxAgeMillisecs > 0 && 
						(playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(result);
					}
        		}  	
			} 
	    	catch (FileNotFoundException e) 
			{
	    		// A missing file gets its own status so listeners can tell it apart from other I/O
	    		// failures.
	    		setStatus(PlaylistStatus.NOT_FOUND);			
			} 
	    	catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		
		return result;
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
        
    /**
     * Updates both the field read by the broadcasts and the persisted copy read by the static
     * getters, keeping the two in step.
     */
    private void setStatus(PlaylistStatus status)
    {
		this.status = status;
		saveStatus(PREFS_STATUS_KEY, status);
    }
    
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
			Radio97585_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on this thread, unlike apply, so the new status is
				// stored before the next step runs.
				editor.commit();
			}
		}
	}
    	
	/**
	 * Receivers tell the cause apart by the EXTRA_STATUS value, so the status must be set before
	 * this is called; filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
    	
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcaster.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
    	
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_FILENAME, filename);

   	    localBroadcaster.sendBroadcast(localIntent);
	}
    
    /**
     * Null or empty input is rejected at once with ERROR_SAVING. Otherwise the playlist is wrapped
     * in a new loader for writing, and the call ends either in SAVED with a saved broadcast or in
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if ((playlist == null) || (filename == null) || ("".equals(filename)))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		
    		broadcastError(filename, null);
    	}
    	else
    	{
    		setStatus(PlaylistStatus.SAVING);  		
    		// Assigning the field lets onDestroy and onStartCommand see the saving loader.
    		loader = new PlaylistLoader(playlist);
    		
    		if (loader != null)
    		{
    			try
    			{
	    			loader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
    			}
    			catch (IOException e)
    			{
    	    		e.printStackTrace();
    	    		
    	    		setStatus(PlaylistStatus.ERROR_SAVING);			
    	    		
    	    		broadcastError(filename, null);
    	    	}
    		}
    	}
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Created here because onHandleIntent and the broadcast helpers need it before any intent
    	// is handled.
    	localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish; otherwise a loader that is still reading or
    	// writing is marked cancelled when the service goes away.
    	if (status != PlaylistStatus.SAVING)
    	{
			if ((loader != null) && (loader.isReading() || loader.isWriting()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
		
    	// If we were expanding a playlist, we cancel the expansion:
		if (playlistExpander != null)
		{
			if (playlistExpander.isAddingTracks() ||
				playlistExpander.isBuilding())
			{
				playlistExpander.cancel();
			}
		}

    	super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day:
                final long maxAgeMillisecs = intent.getLongExtra(
                	EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

            	if ((fileName == null) || ("".equals(fileName)))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            	else
            	{
                	// The whole load runs on this worker thread; a cancel arriving meanwhile only
                	// sets flags, which are checked after this call returns.
                	playlist = loadPlaylist(fileName, maxAgeMillisecs);
                	
                	// The loading or expanding process could have been
                	// cancelled by the user:
                	if (cancelled || 
                		(loader != null && loader.isCancelled()) || 
                		(playlistExpander != null && playlistExpander.isCancelled()))
                	{
                		// Cancellation is checked before the result, so a playlist that loaded
                		// before the cancel arrived is not broadcast.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                	}
                	
                    // Broadcast the playlist if it is not null:
                	// (If it's null, an error occurred.)
                	else if (playlist != null)
                	{
                		if (playlist != null)
                    	{
	                    	Intent localIntent = new Intent();
	                    	
	                    	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	
	                    	// Assign the static playlist that will be read by
	    		        	// the listener that gets the broadcast:
                        	loadedPlaylist = playlist;                        	
                        	localIntent.putExtra(EXTRA_FILENAME, fileName);
                        	// Only the id travels in the intent; the object itself is passed
                        	// through loadedPlaylist, which was set just above.
                        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                    	// Notify listeners that the playlist has been loaded:
	                    	localBroadcaster.sendBroadcast(localIntent);
                    	}
                	}
                	else
                	{
                		Intent localIntent = new Intent();
                    	
                		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
                    	// receivers why nothing was loaded.
                    	localIntent.putExtra(EXTRA_STATUS, status.name());
                		localIntent.putExtra(EXTRA_FILENAME, fileName);

                    	// Notify listeners that the playlist could not be loaded:
                    	localBroadcaster.sendBroadcast(localIntent);
                	}
            	}                    	
            }
            
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String originalPlaylistId = null;
            	final Playlist expandedPlaylist;
            	final String filename;
            	final boolean saveAfterExpanding;
            	
            	// Expand the loaded playlist into a set of tracks:
            	final Playlist originalPlaylist = loadedPlaylist;
				// Expansion needs a playlist from an earlier load or expand; without one it ends
				// at once with ERROR_EXPANDING.
				if (originalPlaylist != null)
				{
					originalPlaylistId = originalPlaylist.id;
					
	                final Resources res = getResources();
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                filename = intent.getStringExtra(EXTRA_FILENAME);
	                // "".equals(filename) is false for a null filename, so a null name with the
	                // flag set still asks for a save, which savePlaylist then reports as
	                // ERROR_SAVING.
	                saveAfterExpanding = 	                		
	                	(!"".equals(filename) &&
	                	 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                
	        		// A cancel received before expansion starts skips the resource reads and
	        		// returns with CANCELLED_EXPANDING.
	        		if (cancelled)
	        		{
	        			expandedPlaylist = null;
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, originalPlaylistId);
	        			return;
	        		} 
	        		else if ((originalPlaylist != null) && (res != null))
					{
						playlistExpander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						
						if (playlistExpander != null)
						{
							// The four arrays come from the resource IDs in the intent and go to
							// addTracks together; build then yields the expanded playlist.
							final String[] fileLinks = res.getStringArray(filesResId);
	        				final String[] titles = res.getStringArray(titlesResId);
	        				final String[] descriptions = res.getStringArray(descriptionsResId);
	        				final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
	
	        				// Copy the properties of the original playlist to the expander:
	        				playlistExpander.creator = originalPlaylist.creator;
	        				playlistExpander.info = originalPlaylist.info;
	        				playlistExpander.annotation = originalPlaylist.annotation;
	        				playlistExpander.location = originalPlaylist.location;
	        				// The original playlist's folder becomes the expander's path.
	        				playlistExpander.path = originalPlaylist.folder;
	        				
	        				expandedPlaylist = playlistExpander.addTracks(
										fileLinks, titles, descriptions, trackTypeStrings
	                						).build();
				        }
				        else
				        {
				        	expandedPlaylist = null;
				        }
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

            	// If the expansion was not cancelled and the expanded playlist
            	// is not null, then broadcast the expanded playlist.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
        			// The expander's own cancelled state is checked before the result, so a cancel
        			// during addTracks or build discards whatever was produced.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, originalPlaylistId);					
                }
                else if (expandedPlaylist != null)
                {
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	AudioService.onPlaylistExpanded(expandedPlaylist);

            		if (expandedPlaylist != null)
                	{
                		Intent localIntent = new Intent();
	                		
	                	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		
	                	// The expanded playlist replaces the loaded one, so a later ACTION_SAVE or
	                	// ACTION_EXPAND works on it.
	                	loadedPlaylist = expandedPlaylist;
	                	localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            
	                	localBroadcaster.sendBroadcast(localIntent);
                	}
            		
                	if (saveAfterExpanding)
                	{
                		// Runs on this same worker thread, so the save finishes before the next
                		// queued intent is handled.
                		savePlaylist(expandedPlaylist, filename);
                	}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, originalPlaylistId);                	
                }
            }
            
            else if (ACTION_SAVE.equals(action)) 
            {
            	// Marks the request as under way before savePlaylist validates its input, which
            	// may then switch the status to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
                // Saves whatever loadedPlaylist holds, which stays null until a load or expand has
                // succeeded.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
        
                savePlaylist(playlist, filename);
            }
            
            // This action is concurrently listened to in onStartCommand():
            else if (ACTION_CANCEL.equals(action)) 
            {
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
     * so a cancel can reach a load or expansion already in progress. The CANCEL intent is still
     * passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	
			if (Radio97585_PlaylistManager.ACTION_CANCEL.equals(action)) 
	        {
	    		cancelled = true;
	    		
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Requests that the service stop; onDestroy then cancels any loader or expander
				// that is still active.
				stopSelf();
	        }
    	}
    		
    	return super.onStartCommand(intent, flags, startId);
    }	
}
