/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from four
 * resource string arrays, and saves playlists, handling queued intents one at a time on a worker
 * thread. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences under "STATUS", so the static status queries work from any Context. Results go out
 * as local broadcasts, and a loaded or expanded playlist is also stored in the static
 * currentPlaylist. EXPAND and SAVE read currentPlaylist, so it must be set first by a LOAD or
 * setCurrentPlaylist, or they report an error. CANCEL is caught in onStartCommand, which flags the
 * running loader and expander before stopping the service.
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

/**
 * <code>IntentService</code> that loads, expands and saves playlists and
 * reports the results through local broadcasts.
 * <br><br>
 * Expanded tracks are built from 4 resource arrays (files, titles,
 * descriptions, track types): the n-th entry of each array belongs to
 * the n-th track.
 * <br><br>
 * Intent Actions supported:
 * <dl>
 * <code>LOAD</code>, <code>EXPAND</code>, <code>SAVE</code>, <code>CANCEL</code>
 * </dl>
 * <br>
 * Intent Actions broadcast by this service:
 * <dl>
 * <code>PLAYLIST_LOADED</code>, <code>PLAYLIST_NOT_LOADED</code>,
 * <code>PLAYLIST_EXPANDED</code>, <code>PLAYLIST_SAVED</code>, <code>ERROR</code>
 * </dl>
 */
public class Radio97572_PlaylistManager extends IntentService {
	/**
	 * Names the shared preferences file; getStatus and persistStatus build the same name, so they
	 * read and write the same store.
	 */
	static private final String PACKAGE_NAME = "com.galravik.unitedkingdomradio";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each holds the most recently created
     * instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by
	 * the same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_BASE = "com.galravik.unitedkingdomradio.Radio97572.PlaylistManager.";
	
	static public String getActionPrefix() {
		return ACTION_BASE;
	}
	
	private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
	
    // Intent actions this service processes
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

	// Extra keys
	private static final String EXTRA_BASE = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";

	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so setStatus
	 * has to run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives one service instance and is shared with callers of
	 * getCurrentPlaylist; LOAD, EXPAND and setCurrentPlaylist overwrite it.
	 */
	private static Playlist currentPlaylist;

	public Radio97572_PlaylistManager() {
		super("Radio97572_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio97572_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Setting 0 explicitly matters: without this extra, onHandleIntent falls back to a one-day
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0: no age limit
		
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error; only a fresh
	 * load returns the playlist, sets FRESH and notifies AudioService. On cancel or failure
	 * without an exception the status is left unchanged.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMS) {
		Playlist result = null; // default
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try {
				// The clock is read before loading, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing loaded
				}
				else {
					// Check age
					final long downloaded = loader.timestamp;
					
					final long playlistAge = now - downloaded;
					// Example: maxAgeMS 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// now give an age over the limit, so STALE. A timestamp later than now gives a
					// negative age, which is also STALE. maxAgeMS 0 skips the check.
					if ( maxAgeMS > 0l && (playlistAge < 0l || playlistAge > maxAgeMS) ) {
						// Too old. Nothing loaded.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works while the service is not
	 * running; it returns UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException
	 * for a string that is not an enum name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".Radio97572.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is sent. A null playlist, a null or
	 * empty fileName, or an IOException gives ERROR_SAVING and an ERROR broadcast that carries
	 * fileName only if it is not null.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean error = true;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			error = false;
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a CANCEL arriving during the save targets this loader;
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				// nothing to save with
			}
			else {
				try {
					loader.save(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
				
					broadcastPlaylistSaved(fileName);
				} catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call that runs after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * Both statuses share the same persisted key, so at most one of them is reported at a time.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any onHandleIntent, so the broadcast code can assume broadcaster is
		// set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load; a save is left to finish.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Only an expander that is still adding tracks or building is cancelled; a finished one is
		// left alone.
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String fileName;
			Playlist result;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default 1000 × 60 × 60 × 24 = 86,400,000 ms applies only when the extra is
				// absent.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l); // default: 1 day
				
				if (fileName != null && !"".equals(fileName))
				{
					result = loadPlaylist(fileName, maxAgeMS);
				
					// Checked after the load returns: the CANCEL flag, the loader's state, or a
					// cancelled expander left from an earlier EXPAND all turn the result into
					// CANCELLED_LOADING.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (result != null) {
						if (result != null) {
							final Intent brIntent = new Intent();

							brIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting, so receivers calling getCurrentPlaylist
							// get this playlist.
							Radio97572_PlaylistManager.currentPlaylist = result;
							
							brIntent.putExtra(EXTRA_FILENAME, fileName);
							brIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							broadcaster.sendBroadcast(brIntent);
						}
					}
					else {
						final Intent brIntent = new Intent();

						brIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed without an exception.
						brIntent.putExtra(EXTRA_STATUS, status.name());
						brIntent.putExtra(EXTRA_FILENAME, fileName);
						
						broadcaster.sendBroadcast(brIntent);
					}
				}
				else {
					// A missing or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				result = null; // Start with error condition
				
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					String[] trackPaths, titles, descriptions, trackTypes;
					
					// Each id must name a string array resource; 0 is used when an extra is
					// missing.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null fileName passes the empty-string test, so with the flag set
					// savePlaylist still runs and reports ERROR_SAVING.
					boolean save = (!"".equals(fileName) 
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Returns before any resources are read, so no expander is created for this
					// intent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						
						final Resources resources = getResources();
						
						if (resources != null) {
							// The new expander copies id, name and the other metadata below from
							// the current playlist, so the expanded result keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
							    trackPaths = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.location = playlist.location;
								expander.path = playlist.folder;
								
								result = expander.addTracks(trackPaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation wins over a built result: a playlist built before the cancel is
					// still discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Order: AudioService is told first, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent, and only then is the playlist saved.
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							final Intent brIntent = new Intent();

							brIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Radio97572_PlaylistManager.currentPlaylist = result;
							
							brIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							broadcaster.sendBroadcast(brIntent);
						}
						
						// The status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(result, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist: the ERROR broadcast carries neither a file name nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; the playlist saved is whatever currentPlaylist
				// holds when this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while an earlier intent may still
		// be running in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action))
			{
				// Handled here rather than in onHandleIntent, which runs queued intents one at a time.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service also triggers onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is passed on to the superclass, which queues it for
		// onHandleIntent; there CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void persistStatus(final String statusExtraKey, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".Radio97572.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(statusExtraKey, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		final Intent brIntent = new Intent();

		brIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		brIntent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcaster.sendBroadcast(brIntent);
	}
	/**
	 * The status sent is read from the field, so callers set it first; file name and playlist id
	 * are added only when not null, so receivers must handle their absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent brIntent = new Intent();

		brIntent.setAction(BROADCAST_ACTION_ERROR);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		brIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			brIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			brIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(brIntent);
	}
}
