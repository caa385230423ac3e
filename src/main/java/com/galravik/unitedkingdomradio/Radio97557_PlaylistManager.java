/*
 * Runs playlist work in the background, one request at a time, and reports each outcome through
 * local broadcasts. It also saves a status name in private shared preferences, which other
 * components read through getStatus and the is helpers. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND rebuilds the
 * current playlist from four string-array resources with a PlaylistExpander, and SAVE writes the
 * current playlist to a file. CANCEL is caught in onStartCommand on the main thread, so it can
 * flag the worker's loader and expander while a request is still running. The loaded or expanded
 * playlist lives in a static field shared across service instances.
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

public class Radio97557_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix matches these action names and the broadcast names, but not the EXTRA_ keys,
	 * which use a shorter prefix.
	 */
	private static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance. A successful load or expand sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager";
	private static final String STATUS = "STATUS"; //The preferences key under which the status of the PlaylistManager is stored.
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; both fields are replaced on each load, save or expand.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * In-memory copy of the last status set by setStatus; the STATUS extra in broadcasts is read
	 * from here, not from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and cleared nowhere here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled; //Was operation cancelled?/Is it cancelling?
	
	public Radio97557_PlaylistManager() {
		super("Radio97557_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check entirely; an intent without this extra
	 * gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio97557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return "com.galravik.unitedkingdomradio.Radio97557.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	      PlaylistStatus status = PlaylistStatus.UNKNOWN;
	      SharedPreferences prefs = context.getSharedPreferences(Radio97557_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
	      if(prefs != null) {
	         if(prefs.contains(STATUS)) {
	            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	         }
	      }
	      return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio97557_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Radio97557_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last saved value even when the service is no
	 * longer running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.LOADING || 
		   status == PlaylistStatus.EXPANDING) {
			   loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.SAVING ||
		   status == PlaylistStatus.EXPANDING) {
			   savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING so a save in progress is not cut short; loader and
	 * expander are flagged only if they are actually working.
	 */
	@Override
	public void onDestroy() {
		//Signal current operation to cancel.
		if(status != PlaylistStatus.SAVING && 
		   loader != null && 
		   (loader.isReading() || loader.isWriting())) {
			   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before queuing. The intent still reaches onHandleIntent
			// through super.onStartCommand, where no branch matches it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if(filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The result is reported only if neither this service nor the loader or
					// expander was cancelled during the load.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = this.currentPlaylist;
				if(playlist != null) {
					String playlistID = playlist.id;
					// An absent extra gives 0, which is not a valid resource ID, so callers must
					// supply all four IDs or getStringArray throws.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before expansion started stops here, before any
					// resources are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null){
						Resources resources = this.getResources();
						if(resources != null) {
							// The expander copies the source playlist's metadata, then takes its
							// tracks from the four resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name); 
							if(expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.location = playlist.location;
								expander.path = playlist.folder;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expansion wins even when
					// build returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the static current
						// playlist is replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							// Saving runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING, and a second
							// broadcast follows.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds; a null playlist or filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = this.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			
		}
	}
	
	
	/**
	 * Load the playlist from its file and hand it to the AudioService.
	 * A playlist older than maxAgeMillisecs (when that is positive) is reported as stale and not returned.
	 * 
	 * @param filename				The name of the playlist's file
	 * @param maxAgeMillisecs		The maximum age of playlist allowed. 
	 * @return 						The loaded playlist, or null.
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	   Playlist playlist = null;
	   this.loader = new Playlist.PlaylistLoader();
	   if(this.loader != null) {
		   try {
		   // Taken before loading, so time spent reading the file does not count toward the
		   // playlist's age.
		   long now = System.currentTimeMillis();
		   this.loader.load(this, filename);
		   if(loader.isCancelled()) {
			   return null;
		   }
		   // Returns without setting a status, so the caller sees LOADING in the not-loaded
		   // broadcast.
		   if(loader.hasFailed()) {
		      return null;
		   }
		   long creationTime = loader.timestamp; 
		   // Example: with maxAgeMillisecs 3,600,000 and a timestamp two hours back, elapsed is
		   // 7,200,000, which exceeds the limit, so the result is STALE. A negative elapsed value,
		   // meaning a timestamp in the future, is also STALE.
		   long timeElapsedSinceCreation = now - creationTime;
		   if((maxAgeMillisecs > 0) &&
		      (timeElapsedSinceCreation < 0 || timeElapsedSinceCreation > maxAgeMillisecs)) {
			   setStatus(PlaylistStatus.STALE);
		      return null;
		   }
		   playlist = this.loader.getPlaylist(this);
		   setStatus(PlaylistStatus.FRESH);
		   // AudioService gets the playlist here; the caller broadcasts afterwards and also checks
		   // for cancellation.
		   AudioService.onPlaylistLoaded(playlist);
		   }
		   catch(FileNotFoundException fnfe) {
			   // This catch must stay before the IOException one, since FileNotFoundException is
			   // its subclass and would otherwise be reported as ERROR_LOADING.
			   setStatus(PlaylistStatus.NOT_FOUND);
		   }
		   catch (IOException e) {
			   e.printStackTrace();
			   setStatus(PlaylistStatus.ERROR_LOADING);
		   }
	   }	   
	   return playlist; 
	}

	
	/**
	 * Keeps the in-memory field and preferences in step; broadcasts read the field, and getStatus
	 * reads preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	
	/**
	 * Broadcast that a playlist has been saved.
	 * 
	 * @param filename		The name of the playlist's file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	
	private void putStatus(String key, PlaylistStatus status) {
	      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	      if(prefs != null) {
	         SharedPreferences.Editor prefsEditor = prefs.edit();
	         if(prefsEditor != null) {
	      	   prefsEditor.putString(key, status.name());
	      	   // commit writes synchronously, so the new status is stored before the broadcast
	      	   // that follows, and receivers calling getStatus see it.
	      	   prefsEditor.commit();
	         }
	      }
	   }


	/**
	 * The STATUS extra comes from this.status, so callers set the status first; filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Any rejected input or IOException falls through to the single error report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field points onDestroy and cancel at this save; onDestroy skips
			// it because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    }
	}


}
