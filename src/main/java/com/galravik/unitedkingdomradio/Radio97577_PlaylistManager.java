/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static query methods can read it from any
 * ContextWrapper without a service instance. The static sCurrentPlaylist is shared state: a
 * successful load or expansion replaces it, and expand and save read it, so they need a prior load
 * or a setCurrentPlaylist call. A cancel intent is handled in onStartCommand on the main thread,
 * which sets flags the worker checks after each long step.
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
 * Start intents are queued and passed one at a time to onHandleIntent on a single worker thread,
 * so loads, expansions and saves never overlap within one instance.
 */
public class Radio97577_PlaylistManager extends IntentService {
	
	/**
	 * These action strings are private, so start intents using them can only be built inside this
	 * class, as createLoadIntent does for loading.
	 */
	private static final String ACTION_LOAD = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.action.CANCEL";

	/**
	 * The four resource-ID extras name string arrays that the expander reads side by side as
	 * files, titles, descriptions and track types.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process
	 * receive them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
			"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives service instances; expand and save read it, and
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it.
	 */
	private static Playlist sCurrentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Never reset, so after a cancel, later load and expand intents handled by the same instance
	 * end as cancelled; saves do not check it.
	 */
	private volatile boolean mCancelled;
	
	public Radio97577_PlaylistManager() {
		// The name is given to the worker thread.
		super("Radio97577_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service context, so it is set here rather than at field initialisation; every
		// broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load that is still reading or writing is
		// flagged cancelled.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isWriting() || mLoader.isReading())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null && (mExpander.isAddingTracks() || mExpander.isBuilding())) {
            mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Set before any checks so getStatus callers see LOADING for the whole attempt,
                // including when it fails immediately.
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; createLoadIntent passes 0 instead,
				// which turns off the age check in loadPlaylist.
				final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				Playlist playlist = null;
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns because a cancel can arrive on the main thread
				// mid-load; any of the three flags turns even a loaded playlist into
				// CANCELLED_LOADING and an error broadcast.
				if (mCancelled || (mLoader != null && mLoader.isCancelled()) || 
						(mExpander != null && mExpander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
					return;
				}
				// A null result covers stale, not found, I/O error and loader failure; the
				// not-loaded broadcast carries mStatus so receivers can tell them apart, and for a
				// loader failure that status is still LOADING.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
				// partway through expansion.
				Playlist srcPlaylist = sCurrentPlaylist;
                String srcPlaylistId = null;
                if (srcPlaylist != null) {
                    srcPlaylistId = srcPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
				Playlist destPlaylist = null;
				// Each ID defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an unknown ID, so callers must supply all four.
				int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it, sets
				// ERROR_SAVING and broadcasts an error after the expanded broadcast.
				boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);
                
                // Catches a cancel that arrived before the expander existed, so no expander could
                // have been told.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
				} else if (srcPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						mExpander = new Playlist.PlaylistExpander(srcPlaylist.id, 
								srcPlaylist.name);
						if (mExpander != null) {
							String[] srcFiles = 
									resources.getStringArray(filesResId);
							String[] titles = 
									resources.getStringArray(titlesResId);
							String[] descriptions = 
									resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
							// Playlist-level metadata is copied so the expanded playlist keeps it;
							// the source folder becomes the expander's path.
							mExpander.creator = srcPlaylist.creator;
							mExpander.info = 
									srcPlaylist.info;
							mExpander.annotation = 
									srcPlaylist.annotation;
							mExpander.location = 
									srcPlaylist.location;
							mExpander.path = srcPlaylist.folder;
                            destPlaylist = mExpander
									.addTracks(srcFiles, titles, 
											descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// A cancel during addTracks or build discards the result even if build returned a
				// playlist.
				if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
				}

				if (destPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded playlist, before broadcastPlaylistExpanded replaces
                    // sCurrentPlaylist with it.
                    AudioService.onPlaylistExpanded(destPlaylist);
					broadcastPlaylistExpanded(destPlaylist);
					// Saving runs after the expanded broadcast, so receivers see EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding) {
                        savePlaylist(destPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current; a null one ends in ERROR_SAVING and an
				// error broadcast.
				Playlist playlist = sCurrentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running on the worker; the intent still goes to super and is
			// ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
	                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
                    mExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Max age 0 means a saved file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Radio97577_PlaylistManager.ACTION_LOAD,
				null, 
				context, 
				Radio97577_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Radio97577_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, 
			long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load replaces mLoader, which is the loader that onDestroy and a cancel will flag.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				// Taken before loading, so age is measured from when loading began.
				long time = System.currentTimeMillis();
				mLoader.load(this, filename);
                if (mLoader.isCancelled()) {
                    return null;
                }
                if (mLoader.hasFailed()) {
                	return null;
                }
				// Example: time 10,000, timestamp 4,000 gives age 6,000; with max age 5,000 the
				// playlist is STALE, and a timestamp later than time gives a negative age, which
				// is also stale.
				long age = time - mLoader.timestamp;
				if (maxAgeMillisecs > 0 
						&& (age < 0 
								|| age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only a fresh playlist reaches AudioService.onPlaylistLoaded; sCurrentPlaylist is
				// set afterwards, by broadcastPlaylistLoaded.
				playlist = mLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Only a completed save returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * These read the persisted status, so they reflect the last status written by any instance,
	 * even one already destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING 
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING 
		|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	String statusName = settings.getString("STATUS", 
        			PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        return status;
	}
	
	/**
	 * Lets other code set the playlist that expand and save will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
    private static final String PREFS_NAME = 
    		"com.galravik.unitedkingdomradio.Radio97577.PlaylistManager";
    
    public static String getPrefsName() {
    	return "com.galravik.unitedkingdomradio.Radio97577.PlaylistManager.";
    }

	private void setStatus(PlaylistStatus status) {
        // keeps the status in memory and also persists it to the
        // shared prefs, from where getStatus reads it
        mStatus = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the
     * broadcast that follows; getStatus reads the same preferences file and key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 
        		Context.MODE_PRIVATE);
        if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
        }
    }
    
    private void broadcastPlaylistLoaded(String filename, 
    		Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
	    	sCurrentPlaylist = playlist; // assign it statically, before broadcasting it
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, 
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
    }

    private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name string, so receivers convert it back themselves.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
	    	sCurrentPlaylist = playlist; // assign it statically, before broadcasting it
			intent.putExtra(EXTRA_PLAYLIST_ID, 
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
    }

    private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist ID are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
}
