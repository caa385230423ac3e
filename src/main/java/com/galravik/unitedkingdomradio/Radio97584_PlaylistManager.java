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
 * Playlist management service.  Handles loading, expanding (from bundled resource arrays),
 * and saving of playlists in the background. An {@link IntentService}.
 */
public class Radio97584_PlaylistManager extends IntentService {
	/** Intent constants */
	private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Broadcast constants */
	private static final String BROADCAST_PREFIX = "com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Intent parameters
	private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	
	// Preferences
	private static final String SHARED_PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97584.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/** Status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Broadcasting */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static so the playlist outlives each service instance, which ends once its queue is empty;
     * getCurrentPlaylist() and setCurrentPlaylist() reach it from other classes.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand() and onDestroy() read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled; 
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	public Radio97584_PlaylistManager() {
		super("Radio97584_PlaylistManager");
	}

	/**
	 * A max age of 0 skips the staleness check in loadPlaylist(); an intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio97584_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
		return intent;
	}
	
	/**
	 * This method is invoked on the playlist manager thread so that you can do
	 * background work.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set the status to LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				// Get params to load file.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in int
				// arithmetic before widening to long.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					// Did not provide a filename to load, or filename is invalid.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load playlist from file.
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancelled loader, or an expander left cancelled by an earlier
				// EXPAND, each make this load report as cancelled.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// Loading has been cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					if (playlist != null) {
						// Broadcast that the playlist has been loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist()
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell stale, missing and failed loads apart by this status, which
					// loadPlaylist() sets.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Resources resources;
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Missing ids default to 0, which is never a valid resource id, so
				// getStringArray() throws Resources.NotFoundException; all four ids must be
				// supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename does not, and savePlaylist()
				// then reports ERROR_SAVING after a successful expansion.
				final boolean saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				
				if (cancelled) {  // Intercept a cancellation that was just received but has not yet been started.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null
						&& (resources = getResources()) != null
						&& (playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// The expander is built from only id and title, so the remaining metadata is
					// copied from the source playlist.
					playlistExpander.creator = playlist.creator;
					playlistExpander.info = playlist.info;
					playlistExpander.annotation = playlist.annotation;
					playlistExpander.location = playlist.location;
					playlistExpander.path = playlist.folder;
					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
				
				// Checked after expansion because cancel() may run during it; a cancellation wins
				// even when a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Broadcast that the playlist has been expanded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfter) {
						// Saving replaces the EXPANDED status with SAVING, then SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// Set the status to SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Get currentPlaylist to be saved.
				final Playlist playlist = getCurrentPlaylist();
				
				// Get the filename to be used.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save the playlist to a file.
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent() works through the
	 * queue one at a time, so a cancel acts at once instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Intercept cancellation before calling superclass's onStartCommand() and onHandleIntent().
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set a flag to stop.
				cancelled = true;
				// Mark an ongoing PlaylistLoader as cancelled.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Stop an ongoing PlaylistExpander.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up broadcaster.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING so a save in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Mark an unfinished loader as cancelled, unless it is saving.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel an unfinished expansion.
		if (playlistExpander != null &&
				(playlistExpander.isAddingTracks()
				|| playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Reads the persisted status, which can outlive the service. valueOf() throws
	 * IllegalArgumentException if the stored name no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio97584_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns null whenever nothing usable was read; the status set here says why (NOT_FOUND,
	 * STALE or ERROR_LOADING), except after a cancelled or failed loader, which leaves it as
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Load the playlist, using saved data if available and if it meets the
		// requirement on file age.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent loading does not count toward the file's
				// age.
				final long currentTimeMs = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing usable was loaded.
					return playlist;
				}
				
				// With the one-day limit, a file modified 25 hours ago has age 90,000,000 ms and
				// is STALE; a modification time in the future gives a negative age, also STALE.
				final long cacheFileAgeMilliSecs = currentTimeMs - loader.timestamp;
				if (maxAgeMilliseconds > 0
						&& (cacheFileAgeMilliSecs < 0L
								|| cacheFileAgeMilliSecs > maxAgeMilliseconds)) {
					// The saved file is older than allowed, so it is stale.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// We are able to load saved data from the file.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// No saved playlist file exists.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (final IOException e) {
				// Falls through to return null with status ERROR_LOADING.
				e.printStackTrace();
				// Signal an error.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Did not provide a Playlist object or a filename, or filename is invalid.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so onDestroy() sees it; onDestroy() leaves it running because the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		// Update Preferences.
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts read the field and other components read the preference, so both are updated
	 * together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Update Preferences.
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Carries the current status, so callers set the error status first; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the persisted status, so a value left by a service that stopped mid-task
	 * still counts.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
}
