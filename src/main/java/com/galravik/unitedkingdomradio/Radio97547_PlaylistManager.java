/*
 * Runs playlist load, expand, save and cancel requests on the background worker thread of an
 * IntentService and reports each outcome as a local broadcast. A load reads a playlist file and
 * checks how old it is. An expand adds tracks taken from string-array resources to the playlist
 * held in the static currentPlaylist, then can save the result. A save writes currentPlaylist to a
 * file. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll progress through the static is* helpers. CANCEL is caught early in
 * onStartCommand and flips flags that the worker checks after each long step.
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
import com.galravik.unitedkingdomradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio97547_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX 							= "com.galravik.unitedkingdomradio.Radio97547.PlaylistManager";

	private static final String EXTRA_PREFIX 							= "com.galravik.unitedkingdomradio.PlaylistManager"; 

	/**
	 * Default maximum file age of 24 hours, used only when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long UNKNOWN_FILE_STALENESS					= TimeUnit.HOURS.toMillis(24L);
	
	// Actions
	private static final String ACTION_LOAD_PLAYLIST  					= ACTION_PREFIX + ".action." + "LOAD";

	private static final String ACTION_SAVE_PLAYLIST  					= ACTION_PREFIX + ".action." + "SAVE";

	private static final String ACTION_EXPAND_PLAYLIST  				= ACTION_PREFIX + ".action." + "EXPAND";

	private static final String ACTION_CANCEL_PLAYLIST  				= ACTION_PREFIX + ".action." + "CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED   			= ACTION_PREFIX + ".broadcast." + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   		= ACTION_PREFIX + ".broadcast." + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED    			= ACTION_PREFIX + ".broadcast." + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED   			= ACTION_PREFIX + ".broadcast." + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR   						= ACTION_PREFIX + ".broadcast." + "ERROR";

	// Extras
	public static final String EXTRA_FILENAME 							= EXTRA_PREFIX  + ".extra." + "FILENAME";

	private static final String EXTRA_PLAYLIST_ID 						= EXTRA_PREFIX  + ".extra." + "PLAYLIST_ID";

	private static final String EXTRA_STATUS 							= EXTRA_PREFIX  + ".extra." + "STATUS";

	public  static final String EXTRA_MAX_AGE_MILLISECS              	= EXTRA_PREFIX  + ".extra." + "MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING            	= EXTRA_PREFIX  + ".extra." + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID    					= EXTRA_PREFIX  + ".extra." + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID   					= EXTRA_PREFIX  + ".extra." + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID 				= EXTRA_PREFIX  + ".extra." + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID 				= EXTRA_PREFIX  + ".extra." + "TRACK_TYPES_RES_ID";

	/**
	 * The preference file name reuses the action prefix, so readStatus and saveStatus always
	 * address the same file.
	 */
	private static final String PREF_FILE                       		= ACTION_PREFIX;

	private static final String PREF_KEY_STATUS                       	= "STATUS";
	
	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	// Last known status of loading/expanding/saving the playlist.
	// It is also kept in shared preferences so that it can be read
	// while this service is not running or after it has been restarted.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader, expander and cancelled flag are written on the main thread by onStartCommand and
	 * onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio97547_PlaylistManager() {
		super(Radio97547_PlaylistManager.class.getSimpleName()); 
	}
	
	// Create an intent for starting a LOAD operation
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent playlistManagerLoadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio97547_PlaylistManager.class);
		playlistManagerLoadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the freshness check in loadPlaylist, because staleness is only
		// tested when maxAge > 0.
		playlistManagerLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistManagerLoadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(Radio97547_PlaylistManager.this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish, while a read or write that is not a save is marked
		// cancelled so the worker stops on its next check.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		String playlistFilename = null;
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			playlistFilename = intent.getStringExtra(EXTRA_FILENAME); 
			// A missing extra falls back to 24 hours; createLoadIntent always supplies 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, UNKNOWN_FILE_STALENESS);
			if ((playlistFilename == null) || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFilename, maxAge);
			// A cancelled task reports an error instead of its result.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			if (playlist!=null) {
				Intent playlistLoaded = new Intent();
				playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The loaded playlist becomes the shared current playlist that later EXPAND and
				// SAVE requests act on.
				currentPlaylist = playlist;
				playlistLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
				playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistLoaded);
			} else {
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING, as set in loadPlaylist.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(playlistNotLoaded);
			}
		}
		
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			boolean saveAfterExpanding = false;
			// This local copy shadows the static field, which is why the assignment further down
			// names the class explicitly.
			final Playlist currentPlaylist = Radio97547_PlaylistManager.getCurrentPlaylist();
// Extras that must be supplied with an Expand Intent.			
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// All four resource ids default to 0, so a caller must supply every one for
				// getStringArray to find a real array.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);  
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);  
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					final Resources resources = this.getResources();
					if (currentPlaylist != null && resources != null) {
						expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] f = resources.getStringArray(filesId);
							final String[] t = resources.getStringArray(titlesId);
							final String[] d = resources.getStringArray(descriptionsId);
							final String[] ty = resources.getStringArray(trackTypesId);
							expander.creator = currentPlaylist.creator;
							expander.info = currentPlaylist.info;
							expander.annotation = currentPlaylist.annotation;
							expander.location = currentPlaylist.location;
							expander.path = currentPlaylist.folder;
							// The four arrays are passed in the same order (files, titles,
							// descriptions, track types) that addTracks receives them.
							playlist = expander.addTracks(f, t, d, ty).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A cancelled task reports an error instead of its result.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist!=null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist, before the shared
				// playlist is replaced with the result.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist!=null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// Writes the static field rather than the local shadow, replacing the loaded
					// playlist with the expanded one.
					Radio97547_PlaylistManager.currentPlaylist = playlist;
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistExpanded);
				}
				if (saveAfterExpanding) {
					// Saving runs after the EXPANDED broadcast, so receivers see the expansion
					// before the SAVED or error broadcast.
					savePlaylist(playlist, playlistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Always saves the shared current playlist; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(Radio97547_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Ignored.
			// All CANCEL requests are processed as early as possible by onStartCommand().
			// And yes, onHandleIntent still does get called as well.
		}
	}

// Handles CANCEL on the main thread so that it takes effect while a task is running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it is queued, so a CANCEL
		// can reach a task that is already running on the worker.
		if (intent!=null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf also causes onDestroy, which cancels any loader or expander that is still
			// busy.
			stopSelf();
		}
		// The superclass queues every intent, CANCEL included, which is why onHandleIntent still
		// receives CANCEL and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads without a cancel or failure and passes the age
	 * check. Otherwise it returns null and leaves a status of STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			// Read the playlist file and check that it is usable.
			try {
				// The time is taken before loading; the file's age is measured from this moment
				// back to the save timestamp stored in the file.
				long loaderLoadAge = System.currentTimeMillis();
				loader.load(Radio97547_PlaylistManager.this, file); 
				boolean noValidPlaylist = loader.isCancelled() || loader.hasFailed();
				long fileAge = 0L;
				if (!noValidPlaylist) {
					// Check freshness of a loaded playlist.
					long loaderSaveAge = loader.timestamp;
					fileAge = loaderLoadAge - loaderSaveAge;
					// Example: loaded at 100000 ms with a saved timestamp of 40000 gives an age of
					// 60000, which is fresh for a 24-hour limit. A saved timestamp of 110000 gives
					// -10000, which counts as stale.
					if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
						// File does not have a valid age if saved age is greater than load age.
						// File is stale if its age is greater than maxAge. 
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(Radio97547_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN until a status has been stored. Stored values come from name(), so valueOf
	 * maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			readStatus =  PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	public static String getActionPrefix() {
		// Adds a trailing dot so callers can append their own suffix directly.
		return ACTION_PREFIX + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}

	/**
	 * Keeps the field and the persisted copy together; broadcasts read the field, and the static
	 * queries read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, this.status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString(key,  status.name());
				// commit writes synchronously, so the new status is already persisted when
				// setStatus returns.
				e.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status set just before it, which tells receivers which
		// operation failed.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saveError = false;
		if (playlist!=null && playlistFilename!=null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL arriving during the save marks this save
			// loader, and onDestroy spares it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Radio97547_PlaylistManager.this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveError = true;
			}
		} else {
			saveError = true;
		}
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

}
