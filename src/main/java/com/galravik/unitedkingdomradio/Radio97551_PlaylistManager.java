/*
 * Runs playlist load, expand and save requests one at a time on a background thread, and reports
 * each outcome to other parts of the app through local broadcasts. Each step writes a status name
 * to shared preferences, so the static helpers can tell other components whether a load, expand or
 * save is in progress. The playlist that was last loaded or expanded is kept in a static field.
 * Expand and save work on that field, so a load or setLoadedPlaylist must come first or they
 * report an error. A cancel request is acted on in onStartCommand, before it joins the queue.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97551_PlaylistManager extends IntentService
{
	/**
	 * Request actions are built from one prefix, which getActionPrefix exposes so receivers can
	 * match the broadcast actions that share it.
	 */
	private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97551.PlaylistManager.";	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in the same process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Private preferences file that holds the current status name under PREF_STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.galravik.unitedkingdomradio.Radio97551.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance; load, expand and setLoadedPlaylist
	 * replace it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand runs on the main thread and cancels these while the worker
	 * thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so every later intent this instance handles
	 * also sees it.
	 */
	private volatile boolean cancelled;

	public Radio97551_PlaylistManager()
	{
		super("Radio97551_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file, accepting a saved copy of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97551_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age makes loadPlaylist accept the saved file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed; for a cancel
	 * or failure with no exception the status stays at whatever the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();	
		PlaylistStatus newStatus = null;
		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistAge = now - loader.timestamp;
					// Example: with a 24-hour limit of 86,400,000 ms, a file stamped 25 hours ago
					// gives an age of 90,000,000, which marks it STALE. A timestamp in the future
					// gives a negative age, which also counts as stale.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{					
						loaded = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist in the static
						// field and sends the broadcast.
						AudioService.onPlaylistLoaded(loaded);
					}
					else
					{
						// loaded, but it's old and refresh requested
						newStatus = PlaylistStatus.STALE;
					}
				}
			}		
			catch (java.io.FileNotFoundException fnfe)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}		
			catch (java.io.IOException ioe)
			{
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (newStatus != null)
			setStatus(newStatus);
		return loaded;	
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper myContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = myContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				// Returns UNKNOWN when the key is absent; valueOf throws if the stored text is not
				// a PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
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
					broadcastPlaylistSaved(filename);
					// Returning here keeps a successful save from also reporting an error.
					return;
				}
				catch (java.io.IOException ioe)
				{
					ioe.printStackTrace();
					// fall through to return error
				}
			}			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Storing the status in preferences as well as the field lets readStatus answer for other
		// components.
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus saveStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, saveStatus.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field, so the broadcast carries whichever status was set just before this call.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading here and saving below, because an expand can end with a
		// save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers depend on this being set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// let last save finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
		{
			// Only a loader that is not saving is cancelled, so a save in progress can complete.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 24*3600*1000 = 86,400,000 ms;
				// createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel takes priority over any result. The expander checked here can be
					// left over from an earlier expand on this same instance.
					if (cancelled || ((loader != null && loader.isCancelled()) || ((expander != null && expander.isCancelled()))))
					{	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver that
							// calls getLoadedPlaylist gets it.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist; if none is loaded, the error
				// broadcast carries no id.
				Playlist playlist = loadedPlaylist; 
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Each resource ID defaults to 0 when missing. getStringArray throws
					// Resources.NotFoundException for an ID of 0, so the caller must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes its metadata from the current playlist and then
							// adds one track per entry of the four parallel arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.location = playlist.location;
								expander.path = playlist.folder;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked only after the build returns, so a cancelled build
					// discards its result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the newly built playlist, which the next line also
						// makes current here.
						AudioService.onPlaylistExpanded(newPlaylist);
						playlist = newPlaylist;
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so later saves and expands use it.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}	
						if (saveAfterExpanding)
						{
							// The status moves from EXPANDED on to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{// deal with this at top level as we don't want to execute any other commands queued up ahead of this	
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			// This check runs on the main thread as the intent arrives, so it can stop work that
			// the worker thread is already doing.
			if (ACTION_CANCEL.equals(intent.getAction()))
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
		}
		// The cancel intent still goes to super and is queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
