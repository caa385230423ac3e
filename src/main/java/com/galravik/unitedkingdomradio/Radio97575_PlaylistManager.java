/*
 * A background service that loads, expands and saves a playlist, one request at a time, on the
 * worker thread that IntentService provides. Each stage writes its PlaylistStatus both to a field
 * and to SharedPreferences, so other components can poll it through the static helpers. Each stage
 * reports its outcome by a local broadcast. The static currentPlaylist links the stages: a
 * successful load or expand stores its result there, and a later expand or save reads it. A cancel
 * request is handled on the main thread in onStartCommand and sets flags that the worker checks
 * after each step.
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

public class Radio97575_PlaylistManager extends IntentService {
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError reads it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The worker thread assigns these fields, and onStartCommand and onDestroy read or change them
	 * on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions for intents sent to this service; only ACTION_LOAD has a factory method here.
	 */
	private static final String ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.action.CANCEL";

	private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions of replies sent through LocalBroadcastManager, so only receivers in the same process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_ERROR = "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.broadcast.ERROR";
	
    /**
     * The string names the worker thread; the UNKNOWN status is only held in memory and is not
     * persisted until setStatus runs.
     */
    public Radio97575_PlaylistManager() {
		super("Radio97575_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio97575_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null, with status left as set below, when the load is stale, missing or throws. If
	 * the loader reports cancelled or failed, status stays at LOADING. The time is taken before
	 * loading, so age = now - loader.timestamp. For example, with maxAgeMillis 86400000 and a file
	 * stamped 3600000 ms earlier, the age is 3600000 and the result is FRESH. A future timestamp
	 * gives a negative age and STALE unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so a cancel request can mark this loader CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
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
	 * Reads the status that putStatus stored under "STATUS". It returns UNKNOWN if nothing has
	 * been stored. PlaylistStatus.valueOf throws IllegalArgumentException for a string that is not
	 * a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	/**
	 * Shared by all intents and by callers of getCurrentPlaylist and setCurrentPlaylist; EXPAND
	 * and SAVE act on whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The returned string ends with a dot, so it does not match the preferences file name that
	 * getStatus and putStatus open.
	 */
	public static String getPreferencesName() {
		return "com.galravik.unitedkingdomradio.Radio97575.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast helper uses this manager; IntentService calls onCreate before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread even while onHandleIntent is busy, which is why cancellation is
	 * handled here. The cancel intent is still passed to super, so it is queued and later reaches
	 * the empty ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // The loader is left running while status is SAVING, so a save that is being written is
        // not cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isReading() || loader.isWriting()))) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the intent lacks EXTRA_MAX_AGE_MILLISECS: 86400000 ms is 24
                // hours.
                long maxAgeMillis = 86400000L;
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
                // An empty name is sent back in the error broadcast; a null one is omitted by
                // broadcastError.
                if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                }
                else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation outranks a loaded playlist. The expander test also catches a
                	// cancel left over from an earlier EXPAND.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist == null) {
            			Intent reply = new Intent();
            			reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
            			reply.addCategory(Intent.CATEGORY_DEFAULT);
            			reply.putExtra(EXTRA_STATUS, status.name());
            			reply.putExtra(EXTRA_FILENAME, filename);
            			broadcastManager.sendBroadcast(reply);
            		}
            		else {
                		if (playlist != null) {
                			Intent reply = new Intent();
                			reply.setAction(ACTION_PLAYLIST_LOADED);
                			reply.addCategory(Intent.CATEGORY_DEFAULT);
                			// Stored before the broadcast so a receiver can fetch it through
                			// getCurrentPlaylist.
                			currentPlaylist = playlist;
                			reply.putExtra(EXTRA_FILENAME, filename);
                			reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcastManager.sendBroadcast(reply);
                		}
            		}
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    			Playlist result = null;
            	Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	boolean saveAfterExpanding = false;
    			// Expansion needs a playlist from a prior load or from setCurrentPlaylist; without
    			// one, the error carries neither filename nor id.
    			if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);	
    			}
    			else {
                	playlistId = playlist.id;
                	int filesArrayResId = 0;
                	// A missing resource extra leaves 0, which getStringArray rejects by throwing
                	// Resources.NotFoundException.
                	filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesArrayResId);
                	int titlesArrayResId = 0;
                	titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesArrayResId);
                	int descriptionsArrayResId = 0;
                	descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsArrayResId);
                	int trackTypesArrayResId = 0;
                	trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesArrayResId);
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes this test, so saving may be requested; savePlaylist
        			// then rejects the null with ERROR_SAVING.
        			if (!"".equals(filename)) {
        				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			}
                	// Checked before any work, so a cancel sent during the preceding load also
                	// stops this expansion.
                	if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);	
        				return;
                	}
                	else if (playlist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
                        	// Held in the field so onStartCommand and onDestroy can cancel it
                        	// while tracks are added or built.
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        	if (expander != null) {
        	                	String[] files = resources.getStringArray(filesArrayResId);
        	                	String[] titles = resources.getStringArray(titlesArrayResId);
        	                	String[] decriptions = resources.getStringArray(descriptionsArrayResId);
        	                	String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
        	                	// Common information
        	                	expander.creator = playlist.creator;
        	                	expander.info = playlist.info;
        	                	expander.annotation = playlist.annotation;
        	                	expander.location = playlist.location;
        	                	expander.path = playlist.folder;
        	                	// Playlist-specific information
                            	result = expander.addTracks(files, titles, decriptions, trackTypes).build();
                        	}
            			}
                	}
                	// Cancellation is tested before the null result, so a cancelled build reports
                	// CANCELLED_EXPANDING and not ERROR_EXPANDING.
                	if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);	
        			}
                	else if (result == null) {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);	
                	}
                	else {
            			setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers are told, and both happen before
                        // any save.
                        AudioService.onPlaylistExpanded(result);
                		if (result != null) {
                			Intent reply = new Intent();
                			reply.setAction(ACTION_PLAYLIST_EXPANDED);
                			reply.addCategory(Intent.CATEGORY_DEFAULT);
                			// Replacing currentPlaylist makes a later ACTION_SAVE write the
                			// expanded version.
                			Radio97575_PlaylistManager.currentPlaylist = result;
                			reply.putExtra(EXTRA_PLAYLIST_ID, result.id);
                			broadcastManager.sendBroadcast(reply);
                		}
                    	// Status then moves from EXPANDED to SAVING and on to SAVED or
                    	// ERROR_SAVING.
                    	if (saveAfterExpanding) {
                    		savePlaylist(result, filename);
                    	}
        			}
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	Playlist playlist;
    			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
    			// ERROR_SAVING.
    			playlist = currentPlaylist;
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	/**
	 * Rejects a null playlist or a null or empty filename up front. Otherwise the loader's save
	 * runs on this thread and its result becomes SAVED or ERROR_SAVING, each with a matching
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
		}
		else {
			setStatus(PlaylistStatus.SAVING);
    		// This replaces the loader field, and onDestroy skips cancelling it because status is
    		// SAVING.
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
	}
    
	/**
	 * Every status change is persisted at once, so the static is-helpers see it from other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent reply = new Intent();
		reply.setAction(ACTION_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(reply);
	}
	
	private void putStatus(String name, PlaylistStatus status) {
	    SharedPreferences preferences = getSharedPreferences("com.galravik.unitedkingdomradio.Radio97575.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString(name, status.name());
		        // commit writes synchronously on the worker thread, so the new status is stored
		        // before the following broadcast is sent.
		        editor.commit();
	        }
	    }
	}

	/**
	 * Used for every failure and cancellation; receivers tell these apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(ACTION_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) reply.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(reply);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go by the persisted status, so a process stopped mid-expansion still reads as
	 * EXPANDING until setStatus runs again.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE intent will use, without a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
