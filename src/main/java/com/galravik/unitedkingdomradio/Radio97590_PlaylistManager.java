/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome as a local broadcast. Requests arrive as intents
 * that IntentService handles one at a time on its worker thread; a cancel request is caught
 * earlier in onStartCommand on the main thread and sets flags on the active loader and expander.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * query methods can report progress without a service instance. The loaded or expanded playlist is
 * kept in a static field and handed to AudioService, so expand and save act on whatever the last
 * load or expansion produced.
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

public class Radio97590_PlaylistManager extends IntentService {
	/**
	 * Action names share the prefix from getActionPrefix, while the extra keys below are fixed
	 * literals, so senders must build intents with these same constants.
	 */
	private static final String ACTION_LOAD = Radio97590_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Radio97590_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = Radio97590_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = Radio97590_PlaylistManager.getActionPrefix() + "action.SAVE";

	/**
	 * These broadcasts go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = Radio97590_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = Radio97590_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Radio97590_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio97590_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = Radio97590_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97590.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader fileHandler;
	private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request; the load and expand branches check it before or after their
     * work.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio97590_PlaylistManager() {
		super("Radio97590_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted;
	 * a load intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97590_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null whenever no usable playlist came out, and leaves the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING); if the loader reports cancellation or failure without throwing,
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
    	Playlist newlyLoaded = null;
    	// Stored in the field rather than a local so onStartCommand and onDestroy can cancel a
    	// load in progress.
    	fileHandler = new PlaylistLoader();
		if(fileHandler != null) {
			try {
				// The current time is taken before loading, so the age measures the file against
				// the moment the request started.
				long modif, now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if(!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					modif = fileHandler.timestamp;
					long age = now - modif;
					// Example: max age 86400000 and a file last modified two days earlier gives
					// age 172800000, which exceeds the limit and marks the playlist STALE; a
					// negative age means a timestamp in the future and is rejected too.
					if(maxPlaylistAgeMillis > 0 && (age < 0 || age > maxPlaylistAgeMillis)) {
						newlyLoaded = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newlyLoaded = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is handed the playlist here, before onHandleIntent stores
						// it as current and broadcasts it.
						AudioService.onPlaylistLoaded(newlyLoaded);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newlyLoaded;
	}

	/**
	 * Works from any context, so other components can query progress; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read the persisted shared preferences file to read the last
		// known status of the PlaylistManager.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(null != settings && settings.contains(SHARED_PREFS_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Public and static so the static field initializers above and outside code can build the same
	 * action names.
	 */
	public static String getActionPrefix()
	{
		return "com.galravik.unitedkingdomradio.Radio97590.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * plus an error broadcast; on success the early return keeps the error path from running.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if(null != pl && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new PlaylistLoader(pl);
			if(null == fileHandler)
				return;
			try {
                fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy read by readStatus
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the new status to the shared preferences.
		persistStatus(SHARED_PREFS_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String prefName, PlaylistStatus newStatus) {
		// See if we can write the status value to the shared preferences.
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				editor.putString(prefName, newStatus.name());
				// commit writes synchronously; setStatus is reached from onHandleIntent, so this
				// runs on the worker thread rather than the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; the filename
	 * and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Uses the persisted status rather than the 'status' member.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Uses the persisted status rather than the 'status' member.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Uses the persisted status rather than the 'status' member.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per instance here because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ensure that any loading or expanding is terminated if the
		// service is destroyed.
		if(status != PlaylistStatus.SAVING) {
			if(null != fileHandler && (fileHandler.isReading() || fileHandler.isWriting()))
				fileHandler.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(null != expander && (expander.isAddingTracks() || expander.isBuilding()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null == intent)
			return;
		// Handle a potential command in the intent.
		String action = intent.getAction();
		// Intents are handled in arrival order on the worker thread, so a load queued behind an
		// expand waits for it to finish.
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load the specified file, create the playlist and broadcast it.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist pl = loadPlaylist(filename, maxPlaylistAgeMillis);
			// The expander field may remain from an earlier expansion on this instance, so a
			// cancelled expander also marks this load as cancelled.
			if(cancelled || (null != fileHandler && fileHandler.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(null != pl) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast so receivers calling
				// getCurrentPlaylist see the new one.
				setCurrentPlaylist(pl);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status holds what loadPlaylist left, for example STALE or NOT_FOUND, so
				// receivers learn why nothing loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			// Expand the playlist, broadcast the new expanded playlist and optionally save it.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = Radio97590_PlaylistManager.getCurrentPlaylist();
			if(null == pl) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalPlaylistId = pl.id;
			// The four ids default to 0; Resources.getStringArray throws for an id it cannot find,
			// so senders must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off; a null filename with the flag set still
			// reaches savePlaylist, which then reports ERROR_SAVING.
			boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expanded = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			}
			else {
				Resources res = getResources();
				// Assigning the field inside the condition exposes the expander to onStartCommand
				// and onDestroy for cancellation during addTracks and build.
				if(null != res && null != (expander = new PlaylistExpander(pl.id, pl.name))) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					PlaylistExpander newExpander = expander;
					newExpander.creator = pl.creator;
					newExpander.info = pl.info;
					newExpander.annotation = pl.annotation;
					newExpander.location = pl.location;
					// The playlist's folder becomes the expander's path; the other metadata fields
					// carry over under the same names.
					newExpander.path = pl.folder;
					expanded = newExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// Cancellation is checked before the null result so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if(null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if(null == expanded) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);

			// AudioService receives the expanded playlist.
			AudioService.onPlaylistExpanded(expanded);
			
			// Broadcast that the expanded playlist is available.
			if(null != expanded) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one, so a later save or expand works
				// on the expanded version.
				setCurrentPlaylist(expanded);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			// If required, persist the expanded playlist with the specified filename.
			if(saveAfterExpand)
				savePlaylist(expanded, filename);
		}
		else if(ACTION_SAVE.equals(action)) {
			// Save the current playlist with the specified filename.
			setStatus(PlaylistStatus.SAVING);
			// With status already SAVING, onDestroy will not cancel the loader that savePlaylist
			// creates.
			savePlaylist(Radio97590_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread as each intent arrives, before IntentService
	    // queues it, so a cancel takes effect while earlier work is still running instead of
	    // waiting its turn.
	    String action = (intent != null ? intent.getAction() : null);
	    if (action != null) {
	        // A request to cancel an existing, previous action.
	        if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null)
					fileHandler.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any reading, writing or
				// expansion that is still active.
				stopSelf();
	        }
	    }
	    // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
