/*
 * Runs playlist loading, track expansion and saving as queued background work, one intent at a
 * time in onHandleIntent, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * readStatus helpers can report progress to callers outside the service. A load hands its result
 * to AudioService and stores it in the static currentPlaylist. An expand builds a new playlist
 * from that one plus four string-array resources, replaces currentPlaylist with it and can save it
 * straight away. A cancel intent is caught in onStartCommand before queueing, so it can flag the
 * running loader and expander.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97563_PlaylistManager extends IntentService
{
	/**
	 * Loader and expander of the work in progress are volatile because onStartCommand and
	 * onDestroy run on the main thread and mark them cancelled while onHandleIntent runs on the
	 * IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by a cancel intent it stays true for the rest of this service instance, so later
	 * loads and expands in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the status last written to preferences; broadcasts copy it into EXTRA_STATUS, and
	 * onDestroy checks it so that a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	 
	/*
	 * Intent actions
	 */
	
	public static final String PACKAGE = "com.galravik.unitedkingdomradio.Radio97563.PlaylistManager";
	/**
	 * Action names are built on PACKAGE, so they all start with the prefix returned by getPrefix.
	 */
	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";

	/*
	 * Intent broadcasts
	 */
	
	public static final String BROADCAST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

	/*
	 * Extras
	 */
	
	public static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Kept private, so intents built elsewhere cannot set them and get the defaults: a one-day
	 * maximum age for a load, resource id 0 and no save for an expand.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/*
	 * Shared preference keys
	 */
	
	private static final String STATUS = "STATUS";
	
	/*
	 * The currently loaded playlist.
	 */
	
	private static Playlist currentPlaylist;
	
	// Broadcast manager.
	private LocalBroadcastManager broadcastManager;

	public Radio97563_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Radio97563_PlaylistManager");
	}
	
	/*
	 * Create load intent.
	 */
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		// The class is named explicitly, so the intent is delivered to this service only.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97563_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A zero maximum age switches off the age test in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	/*
	 * Load the playlist from the given file.  A positive maximum age rejects a file
	 * that is older than that age.
	 */
	
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
	{
		// Stays null for a stale file, a cancelled or failed load, or an exception; the status set
		// on each path tells onHandleIntent which case happened.
		Playlist result = null;
		
		// Stored in the field before loading, so a cancel arriving during the load reaches this
		// loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from the request and
				// not from the end of a slow read.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long ageMillisecs = now - playlistLoader.timestamp;
					// With a one-day limit of 86,400,000 ms and a file stamped 90,000,000 ms
					// before now, the age exceeds the limit and the file is stale; a negative age,
					// from a timestamp in the future, is stale too.
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is caught before the broader IOException so that it gets its own
				// status.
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
	
	/*
	 * Prefix of this service's names.
	 */
	
	public static String getPrefix()
	{
		return (PACKAGE + ".");
	}
	
	/*
	 * Read the playlist status from shared preferences.
	 */
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(STATUS))
		{			
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant; the UNKNOWN default is used only if the key disappears between contains
			// and getString.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result; 
	}

	/**
	 * Static, so the playlist stays reachable after the service stops between intents.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, so they need only a context, not a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(contextWrapper);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set up in onCreate, which runs before any intent is handled, so every broadcast path can
		// use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING; otherwise a read or write in progress
		// is marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isWriting() || playlistLoader.isReading()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		
		// The expander is cancelled only while it is adding tracks or building.
		if ((playlistExpander != null) &&
			(playlistExpander.isAddingTracks() || playlistExpander.isBuilding()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always puts 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty path skips loading and is reported as ERROR_LOADING.
				if ((filePath != null) && !"".equals(filePath))
				{					
					playlist = loadPlaylist(filePath, maxAgeMillisecs);
					// A cancel by the flag, the loader or the expander overrides the result and is
					// reported as CANCELLED_LOADING, even if a playlist was loaded and already
					// passed to AudioService.
					if (!cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status still holds what loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the tracks on the current playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				// Expanding needs a loaded playlist; without one the error broadcast carries
				// neither a file nor an id.
				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;

					int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a path that is not empty; a null path passes this
					// test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that came before the work began is reported here, and the check
					// after expanding then skips reporting it again.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the source playlist's id and name and is
							// given its creator, info, annotation, location and folder before the
							// tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.annotation = sourcePlaylist.annotation;
								playlistExpander.location = sourcePlaylist.location;
								playlistExpander.path = sourcePlaylist.folder;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The cancel was already reported before expanding.
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						// A cancel during expansion is reported even when build returned a
						// playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is written before AudioService is told and before the
						// broadcast, so status queries agree with what receivers see.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);					
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// The save runs on the same worker thread after the EXPANDED broadcast
							// and moves the status on to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filePath);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 * Save a playlist to the given file.
	 */
	
	private void savePlaylist(Playlist playlist, String filePath)
	{
		// A missing playlist or a missing or empty path fails at once, and the path, possibly
		// null, goes into the error broadcast.
		if ((playlist == null) || (filePath == null) || "".equals(filePath))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so onDestroy sees status SAVING and leaves it alone, while a
			// cancel intent can still mark it cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filePath);
					// SAVED and its broadcast follow only when save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filePath);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);				
				}
			}
		}
	}
	
	/*
	 * Set status.
	 */
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field and the preferences are updated together, so checks inside the service and the
		// static readers agree.
		status =  newStatus;
		putStatus(STATUS, newStatus);
	}
	
	/*
	 * Write a playlist status to shared preferences.
	 */
	
	private void putStatus(String key, PlaylistStatus playlistState)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, playlistState.name());
				// commit writes synchronously, so the status is stored before the next step;
				// setStatus is called only from the worker-thread path.
				editor.commit();
			}
		}
		
	}
	
	/*
	 * Broadcast intent for the playlist saved.
	 */
	
	private void broadcastSaved(String filePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * Broadcast intent for an error.  playlistId is non null if the error came after
	 * an attempt to expand the playlist.
	 */
	
	private void broadcastError(String fileName, String playlistId)
	{
		// Receivers tell a load or save error, which carries a file name, from an expand error,
		// which carries a playlist id; either may be missing.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time and would reach the cancel only after the work it should stop.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// stopSelf asks the system to stop the service, which leads to onDestroy; the intent
			// still goes to super below, and onHandleIntent does nothing for it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
