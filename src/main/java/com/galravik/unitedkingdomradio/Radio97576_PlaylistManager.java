/*
 * Runs playlist work on the IntentService's single background worker: loading a playlist from a
 * file, expanding the current playlist with tracks taken from resource string arrays, and saving a
 * playlist to a file. Each step records its progress as a PlaylistStatus, both in a volatile field
 * and in shared preferences, so the static is* helpers can answer from any component without a
 * service reference. Results go out as local broadcasts carrying filename, playlist id or status
 * extras, and loaded or expanded playlists also go to AudioService and replace the static
 * currentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, where it flags
 * the running loader or expander while onHandleIntent works through the queued intents one at a
 * time.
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

public class Radio97576_PlaylistManager extends IntentService
{
	// Actions for Intent intents
	private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Actions for Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// Extra Intent values
	private static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Shared preferences key for the status
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Mirrors the value that setStatus writes to shared preferences; broadcastError and the
	 * NOT_LOADED broadcast read it, so the status must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy reach into the loader and expander from the
	 * main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	// Manager for sending broadcast intents
	private LocalBroadcastManager broadcaster;
	// The current playlist
	private static Playlist currentPlaylist;

	protected static final String SHARED_PREFS_ID = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager";

	public Radio97576_PlaylistManager()
	{
		super("Radio97576_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file that reads
	 * successfully is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio97576_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; the stored string is a constant name written
	 * by storeStatus.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
    	super.onCreate();

    	this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The 24-hour default applies only when the extra is missing; intents built by
            	// createLoadIntent always carry 0.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours in milliseconds
	            handleActionLoad(filename, maxAge);
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	// EXPANDING is stored first so that isExpanding reports true for the whole
            	// operation, including the early error exit below.
            	setStatus(PlaylistStatus.EXPANDING);
            	// Check that a playlist is currently loaded
            	Playlist basePlaylist = currentPlaylist;
            	if (basePlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String basePlaylistId = basePlaylist.id;
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A save happens only when the flag is set and the filename is not empty; a null
            	// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
            	Playlist expandedPlaylist = null;
            	// The flag is set by a CANCEL intent that arrived earlier, so queued expansion
            	// work stops before any resources are read.
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, basePlaylistId);
            		return;
            	}
            	else if (basePlaylist != null)
            	{
            		Resources resources = getResources();
            		if (resources != null) {
            			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
            			if (expander != null)
            			{
            				String[] urls = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
            				String[] trackTypes = resources.getStringArray(trackTypesResId);
            				// Copies the base playlist's metadata so the expanded playlist keeps
            				// it; the base folder becomes the expander's path.
            				expander.creator = basePlaylist.creator;
            				expander.info = basePlaylist.info;
            				expander.annotation = basePlaylist.annotation;
            				expander.location = basePlaylist.location;
            				expander.path = basePlaylist.folder;
            				expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// Checked before the result, so a cancel during addTracks or build is reported as
            	// CANCELLED_EXPANDING even when build returned a playlist.
            	if (expander != null && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, basePlaylistId);
            	}
            	else if (expandedPlaylist != null)
            	{
            		setStatus(PlaylistStatus.EXPANDED);
               		// AudioService receives the expanded playlist, before currentPlaylist is replaced
               		// below.
               		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null)
            		{
                		Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Replaced before the broadcast is sent, so receivers that call
                		// getCurrentPlaylist see the expanded playlist.
                		currentPlaylist = expandedPlaylist;
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        				broadcaster.sendBroadcast(broadcastIntent);
            		}
            		// The save runs on the same worker thread, moving the status from EXPANDED to
            		// SAVING and then to SAVED or ERROR_SAVING.
            		if (saveAfterExpanding)
            			savePlaylist(expandedPlaylist, filename);
            	}
            	else
            	{
              		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, basePlaylistId);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; if nothing has been loaded yet,
            	// savePlaylist stores ERROR_SAVING and broadcasts an error.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // This runs on the main thread before the intent is queued, so a cancel reaches in-flight
        // work instead of waiting behind it; the CANCEL intent is still queued by super and
        // ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
	    // A loader that is reading or writing is cancelled unless the status is SAVING, which
	    // leaves a save in progress alone.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so other
	 * components read the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra holds whatever setStatus stored last, so receivers can tell, for example,
     * ERROR_SAVING from CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
    }

	/**
	 * Returns null in every case except a fresh, uncancelled, successful read, and only that path
	 * stores FRESH and notifies AudioService. A cancelled or failed read without an exception
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time the read takes does not count toward the age.
				long startTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// The playlist was found and loaded - now check if it's too old
					long age = startTime - loader.timestamp;
					// With a maxAge of 86400000 and a file stamped 25 hours before startTime, the
					// age is 90000000 and the result is STALE; a timestamp in the future gives a
					// negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any previous loader, so a CANCEL arriving now marks this save's loader.
		loader = new Playlist.PlaylistLoader(playlist);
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

	/**
	 * Handle action LOAD in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(String filename, long maxAge)
	{
		// A null or empty filename is rejected before any loader is created, and the error
		// broadcast carries no filename extra.
		if (filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist playlist = loadPlaylist(filename, maxAge);

		// Cancellation is tested before the result, so a cancelled load reports CANCELLED_LOADING
		// rather than NOT_LOADED.
		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
		else if (playlist != null)
		{
			// playlist has been found/loaded/refreshed and is not null
	    	if (playlist != null)
	    	{
	    		Intent intent = new Intent();
		    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Set before sending, so receivers of PLAYLIST_LOADED can fetch the new playlist
		    	// through getCurrentPlaylist.
		    	currentPlaylist = playlist;
		    	intent.putExtra(EXTRA_FILENAME, filename);
		    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(intent);
	    	}
		}
		else
		{
			// No playlist is available
			Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Carries the reason for the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
	    	// the loader failed without throwing.
	    	intent.putExtra(EXTRA_STATUS, status.name());
	    	intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
	}
}
