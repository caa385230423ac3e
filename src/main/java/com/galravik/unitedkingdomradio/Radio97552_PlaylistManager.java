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
 * IntentService that runs load, expand and save requests one at a time on a worker thread. It
 * keeps its status in SharedPreferences so other components can query it, and reports results as
 * local broadcasts.
 */
public class Radio97552_PlaylistManager extends IntentService
{
	// ================================================================================
	// Actions that can be communicated to this service
	// ================================================================================

	private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97552.PlaylistManager.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Load a playlist from internal storage.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Expand a playlist. The playlist is expanded from string array resources.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Save a playlist to internal storage.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Cancel any actions that are in progress.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// ================================================================================
	// Broadcasts that are used to notify listeners about state changes
	// ================================================================================
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Broadcasted when the playlist has been loaded successfully.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcasted when an attempt to load the playlist has failed.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcasted when the playlist has been expanded successfully.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcasted when the playlist has been saved successfully.
	 */
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcasted when an error occurs that is not otherwise broadcasted above, 
	 * such as an error expanding or saving the playlist, or a cancelled operation.
	 */
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// ================================================================================
	// Extras for communicating information, sent along with the intents above.
	// ================================================================================
	
	private static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
	
	/**
	 * If a function needs to be told the filename, the name of the file is passed
	 * through an extra with this key. The extra with this key is also broadcasted for
	 * errors that have a filename associated with them. 
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * For maxAgeMillis to pass as an extra to ACTION_LOAD
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * For passing the resource id of a string array to ACTION_EXPAND that
	 * contains the files for expanding the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * For passing the resource id of a string array to ACTION_EXPAND that
	 * contains the titles for expanding the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * For passing the resource id of a string array to ACTION_EXPAND that
	 * contains the descriptions for expanding the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * For passing the resource id of a string array to ACTION_EXPAND that
	 * contains the track types for expanding the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * For passing a boolean to ACTION_EXPAND specifying whether to automatically save 
	 * the expanded playlist to internal storage.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The operation status is extracted with this key when an operation
	 * has failed.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Extras posted with an error may include the id of the playlist
	 * that was expanding.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// ================================================================================
	// Status
	// ================================================================================
	
	/**
	 * The current status of operations. Can be one of:
	 * <ul>
	 * <li>UNKNOWN</li>
	 * <li>LOADING</li>
	 * <li>ERROR_LOADING</li>
	 * <li>NOT_FOUND</li>
	 * <li>STALE</li>
	 * <li>FRESH</li>
	 * <li>EXPANDING</li>
	 * <li>ERROR_EXPANDING</li>
	 * <li>EXPANDED</li>
	 * <li>SAVING</li>
	 * <li>SAVED</li>
	 * <li>ERROR_SAVING</li>
	 * <li>CANCELLED_EXPANDING</li>
	 * <li>CANCELLED_LOADING</li>
	 * </ul>
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads the operation status stored in SharedPreferences.
	 * @return The status of PlaylistManager operations.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        // The preferences file is the action prefix without its trailing dot, e.g.
        // "...PlaylistManager." becomes "...PlaylistManager". saveStatus must build the same name,
        // or statuses are written where this never reads.
        SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (sharedPrefs != null)
        {
	        if (sharedPrefs.contains("STATUS"))
	        {
	        	// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
	        	// a constant strands values already on disk.
	        	result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
        }
        return result;
	}
	
	// ================================================================================
	// Loading
	// ================================================================================

	/**
	 * Gets an intent that will load the playlist at a given filename when started.
	 * The playlist is loaded regardless of its age.
	 * @param filename The filename to load
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit component intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, which accepts any maxAgeMillis <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// ================================================================================
	// State
	// ================================================================================
	
	/**
	 * The current playlist, set after a playlist has been loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Gets the current Playlist, set when a playlist has been loaded or expanded.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// Static, so the playlist stays available after the service stops between intents, as long
		// as the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * These three fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	static boolean isExpanding(ContextWrapper context) 
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status rather than the field, so callers need no running service
		// instance.
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** 
	 * Stores status changes. 
	 * This is the only way areas of code are intended to change the operation status.
	 */
	private void setStatus(final PlaylistStatus newStatus) 
	{
		// The field feeds the broadcast extras, and the persisted copy feeds readStatus; both must
		// change together.
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename) 
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio97552_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores changes to status locally, on disk.
	 * This method is called by setStatus().
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs == null) 
		{
			return;
		}
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor != null)
		{
			editor.putString(key, status.name());
			// commit() writes synchronously, so readStatus sees the new value as soon as setStatus
			// returns.
			editor.commit();
		}
	}

	// ================================================================================
	// Constructors + Processes
	// ================================================================================
	
	public Radio97552_PlaylistManager()
	{
		super("Radio97552_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts stay inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any work still in progress, unless a save is running.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is not cancelled while a save is in progress, so an interrupted destroy
			// does not abort a write. The expander is cancelled in either case.
			if (loader != null)
			{
				if (loader.isReading() || loader.isWriting())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isAddingTracks() || expander.isBuilding())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Intents reach this method queued and one at a time; CANCEL is acted on earlier
				// in onStartCommand so it does not wait behind the work it cancels.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default age limit is 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null or empty filename fails before any loader is created.
				if ((filename == null) || ("".equals(filename))) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				// result will be non-null if the playlist is loaded successfully.
				Playlist result = loadPlaylist(filename, maxAgeMillis);
				
				// The cancelled state that makes loadPlaylist skip reading also lands here,
				// replacing whatever status loadPlaylist set with CANCELLED_LOADING.
				if ((cancelled) || (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				// A successful load.
				
				if (result != null)
				{
					// On this path loadPlaylist has already set FRESH.
					broadcastPlaylistLoaded(result, filename);
					return;
				}
	
				// Not able to load a playlist from internal storage so
				// broadcast an intent that the loading process has failed.
				
				broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding works on the playlist left by an earlier load or expand; with none, it
				// fails with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				// Prepare state to kick off expanding if a playlist is loaded.
				
				Playlist inputPlaylist = getCurrentPlaylist();
				
				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Taken from the input playlist so error broadcasts can name it even when no
				// result is built.
				String playlistId = inputPlaylist.id;
				
				// Each missing id defaults to 0, which names no resource, so callers must supply
				// all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				// Only an empty string skips saving silently.
				boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

				// Expand the playlist that has already been loaded.
				
				Playlist result = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					if (inputPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null)
							{
								// The four arrays are passed to addTracks in this order: files,
								// titles, descriptions, track types.
								String[] items = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] comments = resources.getStringArray(descriptionsResId);
								String[] shuffledFlags = resources.getStringArray(trackTypesResId);
		
								// Copies the input's creator, info, annotation, location and folder
								// onto the expanded playlist.
								expander.creator = inputPlaylist.creator;
								expander.info = inputPlaylist.info;
								expander.annotation = inputPlaylist.annotation;
								expander.location = inputPlaylist.location;
								expander.path = inputPlaylist.folder;
								
								result = expander.addTracks(items, titles, comments, shuffledFlags).build();
							}
						}
					}
				}
				
				// Determine expander state and react accordingly.
	
				if (((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (result != null)
				{
					// The expansion process has been successful.
					// Broadcast the fact that expanding has finished and
					// optionally save the resultant playlist to internal storage.
					
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the expanded result.
					AudioService.onPlaylistExpanded(result);
					
					// This broadcast makes the result the current playlist. Receivers hear
					// EXPANDED before any save starts, and the status then moves on to SAVING and
					// SAVED.
					broadcastPlaylistExpanded(result);
					if (saveAfterExpanding)
					{
						savePlaylist(result, filename);
					}
					return;
				}

				// The expansion process has failed, broadcast a response saying so.
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} /* ACTION_EXPAND */
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current at the time this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} /* ACTION_SAVE */
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	} /* onHandleIntent */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread as soon as CANCEL arrives, reaching work already running
				// on the worker thread.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// There is no need for this service to continue running now.
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist result) 
	{
		if (result != null)
		{
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(result);
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Returns null unless the file loads and is fresh enough. The status is left as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Captured before loading, so age is measured from when the load started.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled())) 
				{
					if (!loader.hasFailed()) 
					{
						// A negative age (timestamp in the future) counts as stale. Example: with
						// a limit of 86,400,000 and an age of 90,000,000, the playlist is STALE.
						long ageMillis = currentMillis - loader.timestamp;
						if ((maxAgeMillis <= 0) || (((ageMillis >= 0) && (ageMillis <= maxAgeMillis))))
						{
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
						else 
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (final FileNotFoundException ex) 
			{
				// Caught ahead of IOException because it is a subclass; the other order does not
				// compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (final IOException ex) 
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist currentPlaylist, final String filename) 
	{
		if ((currentPlaylist == null) || (filename == null) || ("".equals(filename))) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field with a saving loader; onDestroy's SAVING check keeps it from
		// being cancelled.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader == null)
		{
			return;
		}

		try 
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} 
		catch (final IOException ex) 
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(final Playlist result, final String filename)
	{
		// Broadcast that the playlist has been loaded.

		if (result != null) 
		{
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so receivers calling getCurrentPlaylist see the new
			// playlist.
			setCurrentPlaylist(result);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra tells receivers why loading failed, e.g. STALE or NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out rather than sent as empty extras.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
