/*
 * Runs playlist load, save and expand requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is kept twice: in the volatile status field and, through
 * setStatus, in private SharedPreferences, where the static readStatus and isLoading helpers read
 * it from other components. The playlist that was loaded or expanded is held in a static field,
 * and SAVE writes whatever that field holds, so a load, an expand or setCurrentPlaylist must come
 * first. CANCEL is handled on the main thread in onStartCommand, which sets flags on the loader
 * and expander that the worker thread checks once each long step returns.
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

public class Radio97553_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded send
	 * its name, so set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset in this code, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance and stays readable through getCurrentPlaylist
	 * after the service stops.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio97553_PlaylistManager()
	{
		super( "Radio97553_PlaylistManager" );
	}
	
    /**
     * A max age of 0 turns off the age test in loadPlaylist, because that test needs
     * maxAgeMilliSecs > 0, so a stored playlist loads whatever its timestamp.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
    	Intent intent = new Intent( 
    			"com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.LOAD", null, context, Radio97553_PlaylistManager.class );
		intent.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
    }
    
    /**
     * Returns UNKNOWN when there is no STATUS key yet; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager", Context.MODE_PRIVATE );
    	if ( prefs != null && prefs.contains( "STATUS" ) )
    	{
    		status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    	}
    	return status;
    }
    
    static boolean isLoading( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = readStatus( contextWrapper );
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = readStatus( contextWrapper );
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding( ContextWrapper contextWrapper )
    {
    	PlaylistStatus status = readStatus( contextWrapper );
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return loadedPlaylist;
    }
    
    static void setCurrentPlaylist( Playlist playlist )
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * The same text as the preferences file name, followed by a dot.
     */
    public static String getKeyPrefix()
    {
    	return "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.";
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance( this );
    }    

    /**
     * Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect at once
     * instead of waiting in the queue; the CANCEL intent still goes to super and later reaches
     * onHandleIntent, which matches no action for it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
    	    final String action = intent.getAction();
    	    if ( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.CANCEL".equals( action ) )
    	    {
    	    	cancelled = true;
    	    	if ( loader != null )
    	    	{
    	    		// loadPlaylist and onHandleIntent read this state through loader.isCancelled()
    	    		// after load returns.
    	    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if ( expander != null )
    	    	{
    	    		expander.cancel();
    	    	}
    	    	
    	    	stopSelf();
    	    }
        }
        return super.onStartCommand( intent, flags, startId );
    }
    
    @Override
    public void onDestroy()
    {
    	// A loader that is saving is not cancelled here; only a load that is reading or writing is
    	// stopped.
    	if ( status != PlaylistStatus.SAVING 
    			&& loader != null
            		&& ( loader.isWriting() || loader.isReading() ) )
    	{
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	    	
    	if ( expander != null 
        		&& ( expander.isAddingTracks() || expander.isBuilding() ) )
    	{
     		expander.cancel();
     	}
     	       	    	
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// IntentService can pass a null intent; there is no action to run.
		if ( intent == null )
		{
			return;
		}
		
	   	final String action = intent.getAction(); 
	    if ( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.LOAD".equals( action ) )
	    {
	    	setStatus( PlaylistStatus.LOADING );
	        String filename = intent.getStringExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME" );
	        // The 24-hour default, 86,400,000 ms, applies only when the extra is absent;
	        // createLoadIntent always puts 0.
	        long maxAgeMilliSecs = intent.getLongExtra( 
	        				"com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	        				24 * 60 * 60 * 1000L );
	        // A null or empty filename ends with ERROR_LOADING, and broadcastError adds no
	        // FILENAME extra when it is null.
	        if ( filename == null || "".equals( filename ) )
	        {
	        	setStatus( PlaylistStatus.ERROR_LOADING );
		    	broadcastError( filename, null );
		    	return;
	        }
	        Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
	        // Checked after loadPlaylist returns; a cancel replaces whatever status the load set
	        // and discards any playlist it read.
	        if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
	        {
	        	setStatus( PlaylistStatus.CANCELLED_LOADING );
		    	broadcastError( filename, null );
		    	return;
	        }
	        // A playlist is returned only on the FRESH path; on STALE, NOT_FOUND, ERROR_LOADING or
	        // a failed load the broadcast carries that status, and a failed load leaves it at
	        // LOADING.
	        if ( playlist != null )
	        {
	        	broadcastPlaylistLoaded( filename, playlist );
	        	return;
	        }
	        else
	        {
	        	broadcastPlaylistNotLoaded( filename );
	        	return;
	        }
	    }
	    
	    // Saves the static current playlist; a null playlist or filename makes savePlaylist end in
	    // ERROR_SAVING.
	    if ( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.SAVE".equals( action ) )
	    {
	    	setStatus( PlaylistStatus.SAVING );
	    	Playlist playlist = getCurrentPlaylist();
	    	String filename = intent.getStringExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME" );
	    	savePlaylist( playlist, filename );
	        return;
	    }
	    
	    // Builds a new playlist from four string-array resources named by id in the extras, and
	    // copies the current playlist's id, name and metadata into it.
	    if ( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.EXPAND".equals( action ) )
	    {
	    	setStatus( PlaylistStatus.EXPANDING );
	    	Playlist currentPlaylist = getCurrentPlaylist();
	    	Playlist playlist = currentPlaylist;
	    	String playlistId = null;
	    	if ( playlist != null )
	    	{
	    		playlistId = playlist.id;
	    	}
	    	else
	    	{
	    		setStatus( PlaylistStatus.ERROR_EXPANDING );
		    	broadcastError( null, null );
		    	return;
	    	}
	        int filesId = intent.getIntExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", 0 );
	        int titlesId = intent.getIntExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", 0 );
	        int descriptionsId = intent.getIntExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
	        int trackTypesId = intent.getIntExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
	    	String filename = intent.getStringExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME" );
	    	// A null filename passes this test, because "".equals(null) is false, so only the
	    	// boolean extra decides; savePlaylist later rejects the null name with ERROR_SAVING.
	    	boolean saveAfterExpanding = ! "".equals( filename );
	    	saveAfterExpanding = saveAfterExpanding 
	    			&& intent.getBooleanExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
	    	// This covers a cancel that arrived before the expander was created.
	    	if ( cancelled )
	    	{
	    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		    	broadcastError( null, playlist.id );
		    	playlist = null;
		    	return;
	    	}
	    	else if ( playlist != null )
	        {
	    		Resources res = getResources();
	    		if ( res != null )
	    		{
		    		expander = new PlaylistExpander( playlist.id, playlist.name );
		    		if ( expander != null )
		    		{
			    		String[] files = res.getStringArray( filesId );
			    		String[] titles = res.getStringArray( titlesId );
			    		String[] descriptions = res.getStringArray( descriptionsId );
			    		String[] trackTypes = res.getStringArray( trackTypesId );
			    		expander.creator = playlist.creator;
			    		expander.info = playlist.info;
			    		expander.annotation = playlist.annotation;
			    		expander.location = playlist.location;
			    		expander.path = playlist.folder;
			    		// The four arrays go to addTracks in this order, and the chained build()
			    		// produces the playlist that replaces the current one.
			    		playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
		    		}
		    		else
		    		{
		    			playlist = null;
		    		}
	    		}
	    		else
	    		{
	    			playlist = null;
	    		}
	        }
	    	// playlistId was saved earlier, so the broadcast still carries the id when playlist
	    	// has been set to null.
	    	if ( expander != null && expander.isCancelled() )
	    	{
	    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		    	broadcastError( null, playlistId );
		    	return;
	    	}
	    	// AudioService is told before the broadcast, and broadcastPlaylistExpanded stores the
	    	// playlist as current; an optional save then moves the status through SAVING to SAVED
	    	// or ERROR_SAVING.
	    	if ( playlist != null )
	    	{
	        	setStatus( PlaylistStatus.EXPANDED );
	        	AudioService.onPlaylistExpanded( playlist );
	        	broadcastPlaylistExpanded( playlist );
	        	if ( saveAfterExpanding )
	    		{
	        		savePlaylist( playlist, filename );
	    		}
	        	return;
        	}
	    	else 
        	{
	    		setStatus( PlaylistStatus.ERROR_EXPANDING );
	    		broadcastError( null, playlistId );
	    		return;
        	}
	    }
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
    	writeStatus( "STATUS", status );
	}
	
	private void writeStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, status.name() );
				editor.commit();
			}
		}
	}
	
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null )
        {
        	broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null )
        {
        	broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast( broadcast );
	}

    private void broadcastPlaylistLoaded( String filename, Playlist playlist )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// With a null playlist nothing is sent and the current playlist is left as it was.
		if ( playlist != null )
		{
	        setCurrentPlaylist( playlist );
	        broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename );
	        broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
			broadcastManager.sendBroadcast( broadcast );
		}
	}

    private void broadcastPlaylistNotLoaded( String filename )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name() );
        broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( broadcast );
	}

    private void broadcastPlaylistExpanded( Playlist playlist )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		if ( playlist != null )
		{
	        setCurrentPlaylist( playlist );
	        broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
			broadcastManager.sendBroadcast( broadcast );
		}
	}

    private void broadcastPlaylistSaved( String filename )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( broadcast );
	}
    
    /**
     * Every failure path, including a null playlist or an empty filename, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename )
	{
    	if ( playlist != null && filename != null && ! "".equals( filename ) )
    	{
	    	setStatus( PlaylistStatus.SAVING );
	    	// Replacing the loader field lets onStartCommand cancel this save; onDestroy skips it
	    	// because the status is SAVING.
	    	loader = new PlaylistLoader( playlist );
			if ( loader == null )
			{
				return;
			}
			try
			{
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
				return;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
    	}
		setStatus( PlaylistStatus.ERROR_SAVING );
    	broadcastError( filename, null );
	}
    
	/**
	 * Returns the playlist only when the load succeeds and is not older than maxAgeMilliSecs;
	 * otherwise it returns null with the status showing why.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// The time is read before loading, so time spent reading the file does not count
				// toward the age.
				long nowMilliSecs = System.currentTimeMillis();
				
				loader.load( this, filename );

				// A cancelled or failed load returns null without changing the status.
				if ( loader.isCancelled() || loader.hasFailed() )
				{
					return playlist;
				}
				
				// For example, with maxAge 86,400,000 and a timestamp taken 90,000,000 ms before
				// now, the age is larger than maxAge, so the result is STALE; a timestamp later
				// than now gives a negative age and is STALE too.
				long ageMilliSecs = nowMilliSecs - loader.timestamp;
				if ( maxAgeMilliSecs > 0 && ( ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs ) )
				{
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}
				
				playlist = loader.getPlaylist( this );

				setStatus( PlaylistStatus.FRESH );
		        // AudioService gets the playlist before onHandleIntent broadcasts the result.
		        AudioService.onPlaylistLoaded( playlist );
			}
			catch ( FileNotFoundException e )
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

}
