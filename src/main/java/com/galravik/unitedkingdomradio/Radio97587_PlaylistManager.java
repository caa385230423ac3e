/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, writing each
 * step's status to SharedPreferences and reporting each result through local broadcasts. Callers
 * send intents whose actions are built from the PLAYLIST_MANAGER prefix, and onHandleIntent
 * dispatches them one at a time. The static currentPlaylist is set by a successful load or expand,
 * and it is the playlist that later EXPAND and SAVE intents act on. A CANCEL intent is handled on
 * the main thread in onStartCommand, where it sets volatile flags that the worker checks. Other
 * components read the persisted status through the static getters.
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

public class Radio97587_PlaylistManager extends IntentService {
	
	/**
	 * Used both as the prefix of every action and broadcast string and as the SharedPreferences
	 * file name, so changing it changes all of them at once.
	 */
	private static final String PLAYLIST_MANAGER = "com.galravik.unitedkingdomradio.Radio97587.PlaylistManager";
	private final static String ACTION = "action.";
	private final static String BROADCAST = "broadcast.";	
	private final static String EXTRA = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
	
	private final static String LOAD = "LOAD";	
	private final static String EXPAND = "EXPAND";
	private final static String SAVE = "SAVE";
	private final static String CANCEL = "CANCEL";	
	
	private final static String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private final static String PLAYLIST_SAVED = "PLAYLIST_SAVED";	
	private final static String ERROR = "ERROR";	

	/**
	 * For example, ACTION_LOAD becomes
	 * "com.galravik.unitedkingdomradio.Radio97587.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = PLAYLIST_MANAGER + "." + ACTION + LOAD;
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER + "." + ACTION + EXPAND;
	private static final String ACTION_SAVE = PLAYLIST_MANAGER + "." + ACTION + SAVE;
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER + "." + ACTION + CANCEL;
	
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + "." + BROADCAST + PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + "." + BROADCAST + PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + "." + BROADCAST + PLAYLIST_EXPANDED;
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + "." + BROADCAST + PLAYLIST_SAVED;	
	private static final String BROADCAST_ERROR = PLAYLIST_MANAGER + "." + BROADCAST + ERROR;
	
	/**
	 * Used both as the preference key and as the suffix of EXTRA_STATUS.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String FILENAME = EXTRA + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA + STATUS;
	
	private static final String FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";	
	
	/**
	 * 86,400,000 ms. This fits in int arithmetic because it is below 2^31. It is the default
	 * maximum age when a load intent has no MAX_AGE_MILLISECS extra.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status. The broadcasts read this field, while the static getters
	 * read the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue drains,
	 * and stays available to the next EXPAND or SAVE intent and to getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
    public Radio97587_PlaylistManager() {
        super("Radio97587_PlaylistManager");
    }
    
    /**
     * Lets receivers match any action or broadcast of this service by prefix.
     */
    public static String getActionPrefix() {
    	return PLAYLIST_MANAGER + ".";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values are always enum names
     * written by saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
    }

    /**
     * These predicates read the persisted status, so they work from components that hold no
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.EXPANDING;
    }
        
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit intent aimed at this service for a load with no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97587_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because onCreate runs before any intent reaches onHandleIntent, which sends
		// broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id ends the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// The intent is still passed on, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// createLoadIntent passes 0, so only intents built elsewhere fall back to one day.
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY_MILLISECS); // defaults to 1 day
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation can arrive during load, so all three flags are checked
					// before any result is published.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// currentPlaylist is assigned before sending, so a receiver calling
					// getCurrentPlaylist sees the new playlist.
					if (playlist != null) {
						if (playlist != null) {
							Intent iNotifLoaded = new Intent();
							iNotifLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							iNotifLoaded.addCategory(Intent.CATEGORY_DEFAULT); 
							Radio97587_PlaylistManager.currentPlaylist = playlist;
							iNotifLoaded.putExtra(FILENAME, filename);
							iNotifLoaded.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(iNotifLoaded);
						}
						return;
					} else {
						// Here loadPlaylist has left the status at STALE, NOT_FOUND or
						// ERROR_LOADING, or at LOADING if the loader failed. Sending it lets
						// receivers tell these cases apart.
						Intent iNotifNotLoaded = new Intent();
						iNotifNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						iNotifNotLoaded.addCategory(Intent.CATEGORY_DEFAULT); 
						iNotifNotLoaded.putExtra(EXTRA_STATUS, status.name());
						iNotifNotLoaded.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(iNotifNotLoaded);
					}
				} else {
					// A null or empty filename reaches this branch.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null; 
				// Without a current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Missing resource ids default to 0, so callers must supply all four arrays.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still reads the flag. savePlaylist then rejects that
					// filename and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					// This is checked before resources are read, so a cancel that is already set
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander keeps the current playlist's id and title and
							// copies its creator, info, annotation, location and folder, so only the
							// entries come from the resources.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.creator = currentPlaylist.creator;
								expander.info = currentPlaylist.info;
								expander.annotation = currentPlaylist.annotation;
								expander.location = currentPlaylist.location;
								expander.path = currentPlaylist.folder;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked again after build because cancel() can land while addTracks
					// or build is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// Order: status EXPANDED, then AudioService is notified, then
						// currentPlaylist is swapped and the broadcast is sent. The optional save
						// comes last and moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist; currentPlaylist is switched to it
						// just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent iNotifExpanded = new Intent();
							iNotifExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							iNotifExpanded.addCategory(Intent.CATEGORY_DEFAULT); 
							Radio97587_PlaylistManager.currentPlaylist = playlist;
							iNotifExpanded.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(iNotifExpanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {							
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a write in progress is not stopped when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) { 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The current time is read before load, and the loader's timestamp is compared against it.
	 * Example: maxAge 86,400,000 and a timestamp 100,000,000 ms earlier gives elapsed > maxAge, so
	 * the status is STALE and the method returns null. A timestamp in the future also counts as
	 * stale, and maxAge 0 turns the check off. If the loader was cancelled or failed, the status
	 * is left unchanged and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeElapsedMilliSecs = currentTimeMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (timeElapsedMilliSecs < 0 || timeElapsedMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
			    		playlist = loader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
	    		// Caught before IOException because it is a subclass, so a missing file gets its
	    		// own status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The loader is replaced by one wrapping the playlist, so a cancel during the save reaches
	 * this writer. Every path that leaves ok false sends an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // error_saving
		}
	}
	
	/**
	 * The field serves this instance's broadcasts, and the preference lets the static getters see
	 * the status across instances.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
			    // commit() writes synchronously, so the status is stored before the broadcast that
			    // follows. Blocking is acceptable on the worker thread.
			    editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent iNotifSaved = new Intent();
		iNotifSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		iNotifSaved.addCategory(Intent.CATEGORY_DEFAULT); 
		iNotifSaved.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(iNotifSaved);
	}
	
	/**
	 * Carries the current status name. The filename and playlist id are added only when non-null:
	 * load and save errors pass the filename, and expand errors pass the id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent iNotifError = new Intent();
		iNotifError.setAction(BROADCAST_ERROR);
		iNotifError.addCategory(Intent.CATEGORY_DEFAULT); 
		iNotifError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			iNotifError.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			iNotifError.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(iNotifError);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on, without sending any
	 * broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio97587_PlaylistManager.currentPlaylist = playlist;
	}
	
}
