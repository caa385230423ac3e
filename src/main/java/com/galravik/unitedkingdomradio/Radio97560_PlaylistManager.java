/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts, and the current step is kept as a status
 * value in shared preferences, which the static isX helpers read. Load reads a file through
 * Playlist.PlaylistLoader, checks its age and puts the result in the static loadedPlaylist. Expand
 * turns that playlist into a larger one built from four string-array resources through
 * Playlist.PlaylistExpander, and can save it afterwards. Cancel is caught in onStartCommand on the
 * main thread, so it can stop work already running in onHandleIntent.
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
 * For time-consuming playlists operations in background threads.
 */
public class Radio97560_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.";
    private static final String PREFS_NAME = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_ERROR = "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it outlives a single service instance: load and expand write it, while expand and
     * save read it as their input.
     */
    private static Playlist loadedPlaylist = null;
	/**
	 * Mirrors the last value written to preferences by setStatus; sendErrorBroadcast and the
	 * NOT_LOADED broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because it is written on the worker thread and cancelled from the main thread in
	 * onStartCommand and onDestroy; savePlaylist also replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so every later load or expand in the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Radio97560_PlaylistManager() {
        super("Radio97560_PlaylistManager");
    }
   
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
     * maxAgeMillis > 0; without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio97560_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLIS, (long) 0);
    	return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws; only a fresh playlist is returned and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    		try {
    			// Taken before loading, so the time the load takes does not add to the age.
    			long now = System.currentTimeMillis();
				loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example:
					// maxAge 86400000 and a file two days old gives ageMillis 172800000, which is
					// STALE and returns null.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
		                playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
		            }
	    		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	return playlist;
    }
    
    /**
     * Falls back to UNKNOWN when the key is absent; stored values come from saveStatusPref as enum
     * names, so valueOf can match them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS))
    		savedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return savedStatus;
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    static void setLoadedPlaylist(Playlist pl) {
		Radio97560_PlaylistManager.loadedPlaylist = pl;
	}
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without writing anything.
     * Otherwise the loader field is replaced with one wrapping the playlist, which onDestroy can
     * then see.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
		}
	}
    
	/**
	 * Writes to preferences as well as the field, so other components that call readStatus see the
	 * progress.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, on the worker thread, so a readStatus call right after
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the failure status set just before each call, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
		
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the neighbouring helpers, this reads the persisted status rather than the instance
     * field, so it can be called without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this instance, so they depend on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running load is cancelled here, but a loader is left alone while the status is SAVING,
        // so a save in progress is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isWriting() || loader.isReading()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
        	expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day when the extra is absent; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked after loading and takes priority over any playlist
                	// that was returned.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	    setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                	} else {
	                	// A null result gets PLAYLIST_NOT_LOADED with the status loadPlaylist set
	                	// (STALE, NOT_FOUND or ERROR_LOADING), so receivers can tell the cases
	                	// apart.
	                	if (playlist == null) {
	                		Intent localIntent = new Intent();
		    				localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				localIntent.putExtra(EXTRA_STATUS, status.name());
		    				localIntent.putExtra(EXTRA_FILENAME, filename);
		    		        broadcastManager.sendBroadcast(localIntent);
	                	} else
	                		if (playlist != null) {
			                	Intent localIntent = new Intent();
			    				localIntent.setAction(ACTION_PLAYLIST_LOADED);
			    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// Stored before the broadcast, so a receiver calling
			    				// getLoadedPlaylist sees the new playlist.
			    				Radio97560_PlaylistManager.loadedPlaylist = playlist;
			    				localIntent.putExtra(EXTRA_FILENAME, filename);
			    				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		        broadcastManager.sendBroadcast(localIntent);
						}
				    }
	            }
            } else
            	if (ACTION_EXPAND.equals(action)) {
            		setStatus(PlaylistStatus.EXPANDING);
            		Playlist pl = getLoadedPlaylist();
            		if (pl == null) {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			sendErrorBroadcast(null, null);
            		} else {
	                    Playlist expanded = null;
	            		String playlistId = pl.id;
	            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            		String filename = intent.getStringExtra(EXTRA_FILENAME);
	            		// An empty filename turns saving off; a null filename passes this test,
	            		// and savePlaylist then reports ERROR_SAVING.
	            		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            		// A cancel that arrives before expanding returns without building an
	            		// expander.
	            		if (cancelled) {
	            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        sendErrorBroadcast(null, pl.id);
	                        return;
	            		} else {
	            			final Resources resources = getResources();
	            			if (resources != null) {
		            			// Metadata is copied from the loaded playlist, so the expanded
		            			// playlist keeps its id, name, creator, info, annotation, location
		            			// and folder.
		            			expander = new Playlist.PlaylistExpander(pl.id, pl.name);
		            			if (expander != null) {
		            				String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
		            				expander.creator = pl.creator;
		            				expander.info = pl.info;
		            				expander.annotation = pl.annotation;
		            				expander.location = pl.location;
		            				expander.path = pl.folder;
		                			expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            			}
	            			}
	            		}
	            		// The expander may have been cancelled from the main thread during
	            		// addTracks or build, and this is checked before the null result.
	            		if (expander != null && expander.isCancelled()) {
	            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        sendErrorBroadcast(null, playlistId);
	            		} else
	            			if (expanded == null) {
	            				setStatus(PlaylistStatus.ERROR_EXPANDING);
	            				sendErrorBroadcast(null, playlistId);
	            			} else {
	            				setStatus(PlaylistStatus.EXPANDED);
	            				AudioService.onPlaylistExpanded(expanded);
	        					if (expanded != null) {
	        						Intent localIntent = new Intent();
	        						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	        						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        						// The expanded playlist replaces the loaded one, so a later
	        						// SAVE writes the expanded version.
	        						Radio97560_PlaylistManager.loadedPlaylist = expanded;
	        						localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	        				        broadcastManager.sendBroadcast(localIntent);
	        					}
	            				// Runs after the EXPANDED broadcast, so the status moves on from
	            				// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	            				if (saveAfterExpanding)
	            					savePlaylist(expanded, filename);
	            			}
            		}
            	} else
            		if (ACTION_SAVE.equals(action)) {
            			setStatus(PlaylistStatus.SAVING);
        				String filename = intent.getStringExtra(EXTRA_FILENAME);
        				Playlist pl = getLoadedPlaylist();
        				// Saves whatever the static field holds at this point; if no load or
        				// expand has set it, savePlaylist gets null and reports ERROR_SAVING.
        				savePlaylist(pl, filename);
            		} else
            			if (ACTION_CANCEL.equals(action)) {
            			}
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, which lets
    		// cancel reach a loader or expander that is busy in onHandleIntent. The CANCEL intent
    		// is still passed to super, and onHandleIntent ignores it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
				if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
