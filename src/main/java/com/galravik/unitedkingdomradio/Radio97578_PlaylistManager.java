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
 * The {@code PlaylistManager} service has responsibility for loading, expanding and saving playlists.
 * 
 * Other methods may be called statically to read the stored status and the current playlist.
 *
 * Note: despite the static methods this is really a service - it is an android <code>IntentService</code>
 */
public class Radio97578_PlaylistManager extends IntentService
{

	/**
	 * Loads the playlist named in the <code>Intent</code> <code>EXTRA_FILENAME</code> parameter into memory.
	 */
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";

	/**
	 * Expands the current playlist using the string-array resources named by the
	 * <code>EXTRA_FILES_RES_ID</code>, <code>EXTRA_TITLES_RES_ID</code>,
	 * <code>EXTRA_DESCRIPTIONS_RES_ID</code> and <code>EXTRA_TYPES_RES_ID</code> parameters.
	 * If <code>EXTRA_SAVE_AFTER_EXPANDING</code> is set, the expanded playlist is then saved
	 * into <code>EXTRA_FILENAME</code>.
	 */
	/*package*/ static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";

	/**
	 * Save the current playlist into the file named in <code>EXTRA_FILENAME</code>.
	 */
	/*package*/ static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	
	/*package*/ static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	/*package*/ static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/*package*/ static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/*package*/ static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";

	/*package*/ static final String EXTRA_FILENAME = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	/*package*/ static final String EXTRA_FILES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	/*package*/ static final String EXTRA_TITLES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	/*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/*package*/ static final String EXTRA_TYPES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/*package*/ static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/*package*/ static final String EXTRA_STATUS = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";	
	/*package*/ static final String PREF_STATUS = 
			"STATUS";

	/**
	 * Shared-preferences file that holds the persisted status; readStatus and putStatusPref must
	 * both use this name.
	 */
	private static final String PREFS_NAME =
			"com.galravik.unitedkingdomradio.Radio97578.PlaylistManager";

	private static final String EXTRA_PLAYLIST_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared with the static getters; only
	 * setCurrentPlaylist, a successful load or a successful expand replaces it.
	 */
	private static Playlist currentPlaylist;

	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;
	
	// utility methods
	
	/**
	 * Returns an <code>Intent</code> that can be used to call the <code>ACTION_LOAD</code> action
	 * without a maximum age for the stored playlist.
	 * 
	 * @param context the context to be used to create the <code>Intent</code>.
	 * @param filename the filename to pass to the action.
	 * 
	 * @return an <code>Intent</code> that can be used to call the <code>ACTION_LOAD</code> action.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, 
        		null, context, Radio97578_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// 0 turns off the age check in loadPlaylist; leaving the extra out would apply the one-day
		// default from onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the stored playlist only if it is no older than maxAge, and null when it is stale,
	 * missing or unreadable, or when the loader was cancelled or failed. A maxAge of 0 or less
	 * accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (null != this.loader)
		{
			try
			{
				final long millisecsBefore = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// Age of the stored playlist: a timestamp of 1,000 and a start time of 5,000
					// give an age of 4,000 ms.
					final long millisecsTaken = millisecsBefore - this.loader.timestamp;

					// With maxAge > 0 the playlist is used only when 0 <= age <= maxAge; a
					// negative age (timestamp ahead of the clock) counts as stale.
					if (!((0 < maxAge) && ((0 > millisecsTaken) || (maxAge < millisecsTaken))))
					{
						// the stored playlist is within the maximum age (or no maximum was given),
						// so use it....
						playlist = this.loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the load here, before currentPlaylist is replaced
						// and before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return(playlist);
	}

	/**
	 * Readonly - returns the last status stored by the service.
	 * 
	 * @return the stored {@link PlaylistStatus}, or <code>UNKNOWN</code> if none has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
	
		if ((null != prefs) &&
			prefs.contains(PREF_STATUS))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant name.
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return(ret);
	}

	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}

	/*package*/ static void setCurrentPlaylist(final Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}
	

	/**
	 * Must stay a compile-time constant. The ACTION_ and BROADCAST_ fields above call
	 * getActionPrefix() during class initialization, before this line runs, and only constant
	 * inlining keeps them from reading null.
	 */
	private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97578.PlaylistManager.";

    /**
     * Creates an IntentService.  
     */
    public Radio97578_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio97578_PlaylistManager");
    }

	/**
	 * Save <code>playlistToSave</code> into the file specified by filename.
	 * 
	 * @param playlistToSave the {@link Playlist} to be saved in <code>filename</code>.
	 * @param filename the name of the playlist file to save <code>playlistToSave</code> into.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename)
	{
		// A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING
		// plus an error broadcast.
		if ((null != playlistToSave) &&
			(null != filename) &&
			(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (null == this.loader)
			{
				return;
			}

			try
			{
				this.loader.save(
					this,
					/* saveFilename */ filename);
							
				// SAVED is stored before the broadcast, so receivers that call readStatus see it.
				setStatus(PlaylistStatus.SAVED);

				// notify listeners of successful playlist save...
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Keeps the field and the stored preference in step; the static is*() helpers read only the
	 * stored copy.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;
		
		// also store it so that it can be read with readStatus()
		putStatusPref(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);

		this.localBroadcastManager.sendBroadcast(result);
	}
	
	private void putStatusPref(final String statusKey, 
								final PlaylistStatus statusValue)
	{
		final SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (null != prefs)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (null != editor)
			{
				editor.putString(statusKey, statusValue.name());
				// commit writes synchronously, so readStatus sees the value as soon as this
				// returns; callers run on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent error = new Intent();
		
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the call, e.g. ERROR_SAVING or
		// CANCELLED_LOADING.
		error.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.localBroadcastManager.sendBroadcast(error);
	}
	

	/**
	 * Returns the currently loaded playlist.
	 * 
	 * @return the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	// utility methods...

	/**
	 * Returns true if the stored status is <code>EXPANDING</code>.
	 * 
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		// Reads the persisted status, so it works without a running service instance.
		final PlaylistStatus expandingStatus = readStatus(wrapper);
		
		return(PlaylistStatus.EXPANDING == expandingStatus);
	}
	
	/**
	 * Returns true if the stored status is <code>LOADING</code> or <code>EXPANDING</code>.
	 * 
	 * @return true if the list is being loaded or expanded, else false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus expandingStatus = readStatus(wrapper);
		
		return((PlaylistStatus.LOADING == expandingStatus) ||
				(PlaylistStatus.EXPANDING == expandingStatus));
	}

	/**
	 * Returns true if the stored status is <code>SAVING</code> or <code>EXPANDING</code>.
	 * 
	 * @return true if the list is being saved or expanded, else false.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus expandingStatus = readStatus(wrapper);
		
		return((PlaylistStatus.SAVING == expandingStatus) ||
				(PlaylistStatus.EXPANDING == expandingStatus));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this instance, so it has to exist before onHandleIntent
		// runs.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; a pending or running load or expansion is cancelled.
	 */
	@Override
	public void onDestroy()
	{	
		// leave a save in progress alone
		if (PlaylistStatus.SAVING != this.status)
		{
			// stop an in-process load of the playlist...
			if ((null != this.loader) &&
				(this.loader.isReading() ||
				 this.loader.isWriting()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// stop an in-process expansion of the playlist
		if ((null != this.expander) &&
		 	(this.expander.isAddingTracks() ||
		 	 this.expander.isBuilding()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(final Intent intent) 
    {
        if (null != intent) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is stored before the filename is checked, and is replaced by
            	// ERROR_LOADING when the filename is null or empty.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The default of 86,400,000 ms (one day) applies only when the extra is absent;
    			// createLoadIntent always passes 0.
    			final long maxAge = intent.getLongExtra(
    					EXTRA_MAX_AGE_MILLISECS,
    					// default maximum age: one day
    		            1000 * 60 * 60 * 24);

                if ((null != filename) &&
                	(!"".equals(filename)))
                {
                	// load playlist...
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                                        
                    // && binds tighter than ||, so this reads: cancelled, or loader cancelled, or
                    // expander cancelled.
                    if (this.cancelled ||
                    	(null != this.loader) &&
                        (true == this.loader.isCancelled()) ||
                        (null != this.expander) && 
                    	(true == this.expander.isCancelled()))
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    }
                    else if (null != playlist) 
                    {
                		if (null != playlist)
                		{
                    		final Intent result = new Intent();
                    		result.setAction(BROADCAST_PLAYLIST_LOADED);
                    		result.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Replaced before the broadcast, so receivers that call
                    		// getCurrentPlaylist get the new playlist.
                    		currentPlaylist = playlist;
                    		result.putExtra(EXTRA_FILENAME, filename);
                    		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    		this.localBroadcastManager.sendBroadcast(result);
                		}
                    }
            		else
            		{
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
                        // without throwing.
                        result.putExtra(EXTRA_STATUS, status.name());
                		result.putExtra(EXTRA_FILENAME, 
        								/* filename */ filename);

                        this.localBroadcastManager.sendBroadcast(result);
            		}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	
                	// Warn the caller that an error occurred loading the playlist
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Read once, so the whole expansion works on one playlist even if currentPlaylist
            	// is replaced meanwhile.
            	final Playlist thisPlaylist = currentPlaylist;
            	final String playlistId = 
        				((null != thisPlaylist) ? thisPlaylist.id :
        					null);

            	if (null != thisPlaylist)
            	{
            	// A missing extra defaults to 0; getStringArray throws Resources.NotFoundException
            	// for any id that names no string-array, 0 included.
            	int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
				int typesResId = intent.getIntExtra(
						EXTRA_TYPES_RES_ID,
						0);

				final String saveFilename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// True only when the flag is set and the filename is not "". A null filename with
				// the flag set still yields true, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						(("".equals(saveFilename) ||
						!intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
	    						/* defaultValue */ false) ? false :
	    							true));
            	
    			// expand the playlist from the resource arrays...
            	Playlist extendedPlaylist = null;

    			if (this.cancelled)
    			{
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, thisPlaylist.id);
    			}
            	
            	else if (null != thisPlaylist)
            	{
            		extendedPlaylist = null;
            		final Resources resources = this.getResources();
            		if (null != resources)
            		{
                		this.expander = new Playlist.PlaylistExpander(
                				thisPlaylist.id, thisPlaylist.name);

                    	if (null != this.expander)
                		{
                			// get the resource arrays for this playlist...					
                			final String[] files = 
                					resources.getStringArray(filesResId);
                			final String[] titles = 
                					resources.getStringArray(titlesResId);
                			final String[] descriptions = 
                					resources.getStringArray(descriptionsResId);
                			final String[] types = 
                					resources.getStringArray(typesResId);

							// Copies the header fields, so the expanded playlist keeps them.
							this.expander.creator = thisPlaylist.creator;
							this.expander.info = thisPlaylist.info;
							this.expander.annotation = thisPlaylist.annotation;
							this.expander.location = thisPlaylist.location;
							this.expander.path = thisPlaylist.folder;
							
							extendedPlaylist = 
								this.expander.addTracks(files, titles, descriptions, types).
										build();
                		}
            		}
            	}
                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if a playlist came back.
                if ((PlaylistStatus.CANCELLED_EXPANDING != this.status) &&
                	(null != this.expander) &&
               		(true == this.expander.isCancelled()))
	           	{
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	
                	broadcastError(null, thisPlaylist.id);
	           	}
				else if (null != extendedPlaylist)
	           	{
	           		setStatus(PlaylistStatus.EXPANDED);	           		
	    			
	           		AudioService.onPlaylistExpanded(extendedPlaylist);

                    if (null != extendedPlaylist)
                    {
	                    final Intent result = new Intent();
	                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    result.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	                    // the expanded playlist becomes the current one
	                    currentPlaylist = extendedPlaylist;
	                    
	                    result.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
	
	                    this.localBroadcastManager.sendBroadcast(result);
                    }
                    
                	// Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                	// then to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding)
                	{
                		savePlaylist(extendedPlaylist, saveFilename);
                	}
	           	}
	           	else if (PlaylistStatus.CANCELLED_EXPANDING != this.status)
	           	{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	
                	broadcastError(null, playlistId);
                }
            	}
            	else
            	{
            		// There is no current playlist to expand, so the error carries neither a
            		// filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);

            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// With no current playlist this ends in ERROR_SAVING and an error broadcast.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancelling is handled in onStartCommand
            }
        }
    }


	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy; a queued intent would only reach onHandleIntent after the current one finishes.
	 */
	@Override
	public int onStartCommand(final Intent intent, 
	                          final int flags, 
	                          final int startId)
	{
	    if ((null != intent) &&
	    	(ACTION_CANCEL.equals(intent.getAction())))
	    {
	    	this.cancelled = true;
	    	
        	// stop an in-process load of the playlist...
            if (null != this.loader)
            {
        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}

        	// stop an in-process expansion of the playlist
            if (null != this.expander)
            {
        		this.expander.cancel();
     		}
            
    		// super.onStartCommand still queues the CANCEL intent afterwards, and onHandleIntent
    		// ignores it.
    		stopSelf();
		}

        return(super.onStartCommand(intent, flags, startId));
	}
}
