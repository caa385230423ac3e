/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field, which broadcasts copy into their extras, and in private shared preferences, which
 * readStatus and the is… helpers read from any context. The playlist most recently loaded or
 * expanded lives in a static field, and expansion and plain saving both start from it. Cancel
 * requests are caught in onStartCommand, which flags the loader and expander fields that the
 * worker checks after each step.
 */
package com.galravik.unitedkingdomradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97571_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Radio97571_PlaylistManager() {
        super("Radio97571_PlaylistManager");
    }

    /**
     * Builds an explicit load request; a max age of 0 turns off the staleness test in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Radio97571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, that is 24 × 60 × 60 × 1000,
                // one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // then carries no playlist id.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // This is true when the cancel flag is set, the loader was cancelled, or the
                // expander was cancelled. In those cases any loaded playlist is dropped and
                // CANCELLED_LOADING is broadcast instead.
                if (cancelled || (!(loader == null || !loader.isCancelled()) ||
                        !(expander == null || !expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist here carries the status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING; a loader that failed without throwing leaves it at
                // LOADING.
                if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                    return;
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on the static current playlist; with none set it fails with
                // ERROR_EXPANDING and a null playlist id. The four resource ids default to 0 when
                // their extras are absent.
                Playlist currentPlaylist = getCurrentPlaylist();
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the extra set and a name that is not empty. A null
                // name passes this test, but savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                boolean saveAfterExpansion = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this request started is seen here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field rather than a local so onStartCommand and onDestroy can
                        // cancel it while tracks are added or built. Metadata is copied from the
                        // current playlist, with its folder used as the path.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.creator = currentPlaylist.creator;
                            expander.info = currentPlaylist.info;
                            expander.annotation = currentPlaylist.annotation;
                            expander.location = currentPlaylist.location;
                            expander.path = currentPlaylist.folder;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is noticed only here, and any playlist built
                // is dropped.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This gets the expanded playlist. broadcastPlaylistExpanded then replaces the
                    // static current playlist with it.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs after the expanded broadcast, so listeners see EXPANDED first
                    // and the status then moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, fileName);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with an empty or missing name,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel work was already done in onStartCommand, so the queued intent only
                // needs to be consumed.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null && (action = intent.getAction()) != null) {
        	if (ACTION_CANCEL.equals(action)) {
        		// Cancel requests are handled here so they do not wait behind queued work
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // Set before any intent is delivered, since every broadcast method sends through it.
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	if ((status != PlaylistStatus.SAVING) && (loader != null) &&
    			(loader.isReading() || loader.isWriting())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
    /**
     * Both copies change together: the field feeds EXTRA_STATUS in broadcasts, and the stored
     * value feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus(KEY_STATUS, status);
    }

    static final String ACTION_PREFIX = "com.galravik.unitedkingdomradio.Radio97571.PlaylistManager.";
    
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.extra.";
    
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist callers;
     * successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Falls back to UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager", MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each of these helpers reads the stored status rather than the field, so it works without a
	 * service instance and keeps reporting the last step written.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private volatile Playlist.PlaylistExpander expander;
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio97571_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    public static String getActionPrefix() {
        return Radio97571_PlaylistManager.ACTION_PREFIX;
    }

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    
	/**
	 * commit writes synchronously, so the status is stored before the following broadcast is sent.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.galravik.unitedkingdomradio.Radio97571.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist gets it;
     * a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		Intent intent = null;
        if (playlist != null) {
        	intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
	}    
	
    /**
     * Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }    

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
	}    

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = null;
    	intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
	}    

	/**
	 * The status is always attached; the file name and playlist id only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}    

	/**
	 * Creates a fresh loader in the shared field, loads the file and checks its age against the
	 * time taken before loading. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
	 * old, age exceeds the limit, the status becomes STALE and null is returned; with maxAgeMillis
	 * 0 the test is skipped.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
			    long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// When the loader is cancelled or failed, this returns null and leaves the status
				// unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long age = currentTimeMillis - lastModified;
					// A positive maxAgeMillis rejects files that are too old or dated in the future
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// FRESH is set only after getPlaylist returns, and AudioService is told before
					// the caller broadcasts.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the loader field; setting SAVING first
	 * keeps onDestroy from cancelling it. Any invalid argument or IOException ends in ERROR_SAVING
	 * and an error broadcast with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
