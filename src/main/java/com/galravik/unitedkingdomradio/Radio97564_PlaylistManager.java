/*
 * Loads, expands and saves playlists on IntentService's worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and keeps it only if its timestamp is within a maximum age. An expand
 * adds tracks from string-array resources to the last stored playlist, and can then save it. Each
 * step records a PlaylistStatus in memory and in shared preferences, which readStatus can poll.
 * Cancel intents are caught in onStartCommand on the main thread and flag the running loader or
 * expander.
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

public class Radio97564_PlaylistManager extends IntentService
{
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
	 * get them.
	 */
	private static final String ACTION_BROADCAST_PREFIX = "com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED 
    = ACTION_BROADCAST_PREFIX +"PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED 
    = ACTION_BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED 
    = ACTION_BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
	
	private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97564.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX+ "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+ "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
	/**
	 * Generic failure action; its STATUS extra carries the PlaylistStatus name current at send
	 * time.
	 */
	public static final String ACTION_BROADCAST = ACTION_BROADCAST_PREFIX+"ERROR";
	public static final String ACTION_BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String ACTION_BROADCAST_EXTRA_ERROR = EXTRA_PREFIX+"STATUS";
	public static final String ACTION_BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX +"PLAYLIST_SAVED";
	/**
	 * Shared-preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String STATUS_FILENAME = "com.galravik.unitedkingdomradio.Radio97564.PlaylistManager";

	/**
	 * Static, so the last loaded or expanded playlist outlives any single service instance;
	 * ACTION_EXPAND and ACTION_SAVE read it through getLastPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
    
    public Radio97564_PlaylistManager()
    {
    	super(Radio97564_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is, unlike the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent reply = null;
    	reply = new Intent(ACTION_LOAD, null, context, Radio97564_PlaylistManager.class);
		reply.putExtra(Radio97564_PlaylistManager.ACTION_BROADCAST_EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", 0L);
		
		return reply;
    }
	
	/**
	 * Uses a new loader and stores it in the loader field so a cancel or onDestroy can reach it. A
	 * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Status is set before the broadcast because sendErrorBroadcast copies the current status
		// into the intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Intents are handled one at a time in arrival order, so a load, expand and save queued
	 * together run in sequence.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(ACTION_BROADCAST_EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel may arrive while loadPlaylist runs; if any of the three flags is
					// set, the result becomes CANCELLED_LOADING even when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							sendLoadedBroadcast(filename, playlist);
						}
						else
						{
							// Reached for a stale, missing or unreadable file; the broadcast
							// carries the status loadPlaylist left, such as STALE or NOT_FOUND.
							sendNotLoadedBroadcast(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field; expansion starts from whatever playlist the
				// last load or expand stored.
				Playlist loadedPlaylist = getLastPlaylist();
				
				if (loadedPlaylist != null)
				{
					Playlist newPlaylist = null;
					// Kept so error broadcasts after expansion still report the source playlist's
					// id.
					String playlistId = loadedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_PREFIX+"FILES_RES_ID", 0);
					int track_titles_res = intent.getIntExtra(EXTRA_PREFIX+"TITLES_RES_ID", 0);
					int track_descriptions_res = intent.getIntExtra(EXTRA_PREFIX+"DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX+"TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
					// A null filename passes the empty-string test here; savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX+"SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;
					}
					else
					{
						Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(track_titles_res);
								String[] trackDescriptions = res.getStringArray(track_descriptions_res);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.creator = loadedPlaylist.creator;
								expander.info = loadedPlaylist.info;
								expander.annotation = loadedPlaylist.annotation;
								expander.location = loadedPlaylist.location;
								expander.path = loadedPlaylist.folder;
								
								// The source playlist's metadata is copied before build so the
								// expanded playlist keeps creator, info, annotation, location and
								// folder.
								newPlaylist = expander.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before newPlaylist so a cancel during addTracks or build overrides a
					// built result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The save below uses newPlaylist directly; sendExpandedBroadcast also
						// stores it as the last playlist for later expand or save intents.
						AudioService.onPlaylistExpanded(newPlaylist);
						sendExpandedBroadcast(newPlaylist);
						
						if (saveAfterwards)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLastPlaylist();
				String filename = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread by making the loader's and expander's isCancelled checks return
	 * true. The cancel intent still goes to super and is queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The clock is read before load, and timeDiff is measured from that time. Example: a max age
	 * of 86400000 and a timestamp two hours old give a timeDiff of 7200000, so the result is
	 * FRESH. A timestamp 25 hours old, or one in the future, gives STALE and null. A max age of 0
	 * or less skips the age test.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillesecs) 
	{
		Playlist reply = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long timeDiff = currentTime - loader.timestamp;
					
					if (maxAgeMillesecs <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMillesecs))
					{
						reply = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(reply);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				// Kept apart from ERROR_LOADING in the status that the later broadcast carries.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return reply;
	}
	
	private void sendExpandedBroadcast(Playlist newPlaylist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so a receiver calling getLastPlaylist sees the new playlist.
		setLastPlaylist(newPlaylist);
		broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Every send method needs this; onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void sendSavedBroadcast(String filename) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendNotLoadedBroadcast(String filename) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_ERROR, status.name());
		broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendLoadedBroadcast(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setLastPlaylist(playlist);
			broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must check for each
	 * extra.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_ERROR, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(ACTION_BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy() 
	{
		// A save in progress is left to finish. A loader that is reading or writing in any other
		// status, and an expander that is adding tracks or building, are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	static void setLastPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Keeps the in-memory status, which broadcasts use, and the persisted copy in step; commit
	 * writes synchronously.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		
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

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the stored name back
	 * into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus reply = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				reply = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return reply;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
