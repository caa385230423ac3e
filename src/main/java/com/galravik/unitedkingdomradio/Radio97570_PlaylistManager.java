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
import com.galravik.unitedkingdomradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND and SAVE intent one at a time on the IntentService worker thread. Status
 * is also written to shared preferences so the static isLoading, isSaving and isExpanding checks
 * work without a service instance.
 */
public class Radio97570_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97570.PlaylistManager.";
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME               = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID      		= "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                 = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID           = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS   	= "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Drops the trailing dot from ACTION_PREFIX, so the preferences file is named
	 * "...Radio97570.PlaylistManager".
	 */
	public static final String SHARED_PREFS_NAME            = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String STATUS                       = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager   broadcastManager;
	/**
	 * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy use
	 * them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader   loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean		  cancelled;


	/**
	 * Creates the service; the name is used for its worker thread.
	 *
	 */
	public Radio97570_PlaylistManager()
	{
		super("Radio97570_PlaylistManager");
	}

	/**
	 * Utility method to create an intent to load the indicated playlist.
	 *
	 * @param fileName the name of the file where the playlist can be found
	 * @return a new intent
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = null;

		intent = new Intent(ACTION_LOAD, null, context, Radio97570_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check, because loadPlaylist accepts any timestamp when
		// maxAgeMillisecs <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);  // no limit

		return intent;
	}

	/**
	 * Returns null unless the load was not cancelled, did not fail and the file is fresh enough. A
	 * failure without an exception leaves the status unchanged. Only a fresh playlist is passed to
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist  = null;

		loader = new PlaylistLoader();

	    if (loader != null)
	    {
	    	try
	    	{
	       		// Taken before loading, so the time spent reading the file does not count toward
	       		// the playlist's age.
	       		final long curTimeMillisecs = System.currentTimeMillis();

		    	loader.load(this, filename);

		    	if ((!(loader.isCancelled()) && (!loader.hasFailed())))
		    	{
		    		// check time stamp
		    		long diff = curTimeMillisecs - loader.timestamp;

		    		// A timestamp in the future (diff < 0) counts as stale. For example, with a
		    		// limit of 86400000 ms, a file saved 90000000 ms ago is STALE.
		    		if ((maxAgeMillisecs <= 0) || ((diff >= 0) && diff <= maxAgeMillisecs))
		    		{
                        playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    		}
		        }
	    	}
	    	catch (FileNotFoundException e1)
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

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if ((settings != null) && (settings.contains(STATUS)))
        {
        	status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist _currentPlaylist)
	{
		currentPlaylist = _currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist  != null)    &&
		    (filename  != null)    &&
		    (!("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);

			// the loader also writes the playlist to a file
			loader = new PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// if we got here, something must have gone wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the static readers see the new status as soon as this
	 * returns. It blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus _status)
	{
		status = _status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
    	// send a local broadcast to let our UI components know that the playlist has been successfully saved
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences           settings  = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor    editor;

        if (settings != null)
        {
	        editor = settings.edit();

	        if (editor != null)
	        {
	        	editor.putString(key, status.name());
	        	// Apply the edits!
	        	editor.commit();
	        }
        }
	}

	private void broadcastError(String filename, String playlistId)
	{
    	// send a local broadcast to let our UI components know that there was an error
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed or was cancelled.
        localIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Determines whether a playlist is currently being expanded.
	 *
	 * @param context
	 *            the context through which we read shared preferences
	 * @return true if a playlist is currently being expanded; false otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether a playlist is currently being loaded.
	 *
	 * @param context
	 *            the context through which we read shared preferences
	 * @return true if a playlist is currently being either loaded or expanded;
	 *         false otherwise
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determines whether a playlist is currently being saved.
	 *
	 * @param context
	 *            the context through which we read shared preferences
	 * @return true if a playlist is currently being either saved or expanded;
	 *         false otherwise
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expand can end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 *
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is not cancelled, so the file write is not cut short. Pending or
		// running loads and expands are marked cancelled so the worker's checks stop them.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = LoaderState.CANCELLED;

		if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles the given intent, and blocks until its processing is completed.
	 * Invoked on the service handler thread.
	 *
	 * @param intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				String filename;
				long   maxAgeMillisecs;

				setStatus(PlaylistStatus.LOADING);

				filename        = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 h (86400000 ms) when the extra is absent. createLoadIntent
				// always passes 0 instead.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && ("".equals(filename) == false))
				{
					boolean failedLoading = false;

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after the load because a cancel can arrive from onStartCommand
					// meanwhile. The expander may remain from an earlier EXPAND in this instance,
					// and its cancelled state also ends this load.
					if ((cancelled) ||
						((loader   != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						failedLoading = true;
					}

					if (failedLoading == false)
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
						    	// send a local broadcast to let our UI components know that the playlist has been successfully loaded
						        Intent localIntent = new Intent();
						        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						        // Set before broadcasting, so receivers calling getCurrentPlaylist
						        // see the new playlist.
						        setCurrentPlaylist(playlist);
						        localIntent.putExtra(EXTRA_FILENAME, filename);
						        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
					    	// send a local broadcast to let our UI components know that the playlist was not / could not be loaded
				            Intent localIntent = new Intent();
				            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				            localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				            // Either STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
				            // failed without throwing.
				            localIntent.putExtra(EXTRA_STATUS, status.name());
				            localIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				boolean filenameIsValid;

				// A snapshot, so a later setCurrentPlaylist does not change the base while
				// expanding.
				Playlist basePlaylist = currentPlaylist;
				Playlist newPlaylist  = null;

				int filesResId         = 0;
				int titlesResId        = 0;
				int descriptionsResId  = 0;
				int trackTypesResId    = 0;

				String filename = null;

				// nothing to expand
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (basePlaylist != null)
				{
					// All four ids must name string-array resources. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename          = intent.getStringExtra(EXTRA_FILENAME);
				}

				// Only the empty string is rejected here. A null filename still enables saving,
				// and savePlaylist then reports ERROR_SAVING.
				filenameIsValid = ("".equals(filename) == false);

				if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					if (filenameIsValid)
					{
						saveAfterExpanding = true;
					}
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null)
				{
					Resources res = getResources();

					if (res != null)
					{
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);

						if (expander != null)
						{
							// get the list of files, titles, descriptions, and track types from the information passed into this intent object

							String [] files          = res.getStringArray(filesResId);
							String [] titles         = res.getStringArray(titlesResId);
							String [] descriptions   = res.getStringArray(descriptionsResId);
							String [] trackTypes     = res.getStringArray(trackTypesResId);

							expander.creator = basePlaylist.creator;
							expander.info = basePlaylist.info;
							expander.annotation = basePlaylist.annotation;
							expander.location = basePlaylist.location;
							expander.path = basePlaylist.folder;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after build because a cancel can arrive during addTracks.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist, before the current playlist is
					// replaced.
					AudioService.onPlaylistExpanded(newPlaylist);

			    	// send a local broadcast to let our UI components know that the playlist has been successfully expanded/loaded
					if (newPlaylist != null)
					{
				        Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        localIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				        // Replaced before the broadcast, so receivers reading getCurrentPlaylist
				        // get the expanded playlist.
				        setCurrentPlaylist(newPlaylist);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				        broadcastManager.sendBroadcast(localIntent);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The status stays SAVING until savePlaylist finishes, which keeps onDestroy from
				// cancelling the write.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Callback that is called when an intent sent to this service is received.
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The cancel intent itself later reaches onHandleIntent and does nothing
		// there.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// stop an ongoing loading operation
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}

				// stop an ongoing expanding operation
				if (expander != null)
				{
					expander.cancel();
				}

				// make sure we stop as soon as possible
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
