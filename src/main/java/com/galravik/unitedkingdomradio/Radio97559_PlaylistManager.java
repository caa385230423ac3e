/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the job: load reads a
 * file through a loader, expand builds a larger playlist from resource string arrays through an
 * expander, and save writes the current playlist through a loader. Progress is kept as a status in
 * a field and in private shared preferences, so other components can query it through the static
 * getStatus and is... helpers. The latest loaded or expanded playlist lives in a static field that
 * expand and save act on, so a load or setCurrentPlaylist must come first. Cancel intents are
 * caught in onStartCommand so they reach a job that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous playlist loading requests
 */
public class Radio97559_PlaylistManager extends IntentService {
	/**
	 * Action strings use this prefix while extras use a shorter one, so receivers must match the
	 * exact full strings.
	 */
	private static final String ACTIONPREFIX = "com.galravik.unitedkingdomradio.Radio97559.PlaylistManager.";
	private static final String EXTRAPREFIX = "com.galravik.unitedkingdomradio.PlaylistManager.";
	private static final String STATUSFIELD = "STATUS";
	/**
	 * Name of the private preferences file that holds the last status under STATUSFIELD.
	 */
	private static final String SHAREDPREFS_HANDLE = "com.galravik.unitedkingdomradio.Radio97559.PlaylistManager";

	
	static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	static final String EXTRA_FILENAME = EXTRAPREFIX + "extra.FILENAME";
	/**
	 * Maximum file age in milliseconds; onHandleIntent uses 86400000 when it is absent, and 0 or
	 * less turns the age check off.
	 */
	static final String EXTRA_MAX_AGE = EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRAPREFIX + "extra.STATUS";
	public static final String ACTION_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = ACTIONPREFIX + "broadcast.ERROR";
	static final String ACTION_PLAYLIST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue
	 * empties; expand and save read it, while load and expand replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the worker thread but reached from onStartCommand and onDestroy on the main thread to
	 * cancel, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so every later job in this instance sees it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 * <p/>
	 */
	public Radio97559_PlaylistManager() {
		// Name given to the worker thread.
		super("Radio97559_PlaylistManager");
	}
	

	
    /**
     * Passes a max age of 0, which disables the staleness check so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Radio97559_PlaylistManager.ACTION_LOAD, null, context, Radio97559_PlaylistManager.class);
    	intent.putExtra(Radio97559_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Radio97559_PlaylistManager.EXTRA_MAX_AGE, 0L);
    	
    	return intent;
    }
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled and passes the age check.
	 * Otherwise it returns null with the status set to the reason, or left unchanged when the
	 * loader reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - this.loader.timestamp;
					// Stale if the age exceeds the limit or is negative, meaning the timestamp is
					// ahead of now. With a limit of 86400000 and a file 25 hours old, the age is
					// 90000000, so the status is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						result = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} 
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status so any component can check progress without binding to the
	 * service. It gives UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String s;
		SharedPreferences pref = context.getSharedPreferences(SHAREDPREFS_HANDLE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUSFIELD)) {
			s = pref.getString(STATUSFIELD, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
			
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	
    
    /**
     * Supplies the playlist that a later ACTION_SAVE or ACTION_EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename skips the write and goes to ERROR_SAVING with an
	 * error broadcast, so the caller hears back in both cases.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSuccessful = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field so onDestroy and a cancel intent can reach it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				saveSuccessful = true;
			} 						
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (saveSuccessful) {
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		}
		else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		return;
	}
	
	/**
	 * Keeps the in-memory copy for broadcasts and persists it for the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(STATUSFIELD, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(localIntent);
	}
	
	private void putStatus(String fieldName, PlaylistStatus status) {
		SharedPreferences pref = this.getSharedPreferences(SHAREDPREFS_HANDLE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(fieldName, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistIdentifier) {
		Intent localIntent = new Intent();
		localIntent.setAction(Radio97559_PlaylistManager.ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Radio97559_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			localIntent.putExtra(Radio97559_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistIdentifier != null) {
			localIntent.putExtra(Radio97559_PlaylistManager.EXTRA_PLAYLIST_ID, playlistIdentifier);
		}
		this.broadcaster.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio97559_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio97559_PlaylistManager.getStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Radio97559_PlaylistManager.getStatus(context);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		// Must be ready before any job runs, since every result goes out through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish so the file is not half written; otherwise a
    	// reading or writing loader is cancelled.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (this.expander != null && (this.expander.isAddingTracks() || this.expander.isBuilding())) {
    		this.expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands these over one at a time on its worker thread, so jobs within an
		// instance never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A caller that omits EXTRA_MAX_AGE gets 86400000, while createLoadIntent passes
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence: even if a playlist came back, a cancel flag
					// gives CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							// Only the id is sent; receivers read the playlist itself through
							// getCurrentPlaylist.
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				
				Playlist newPlaylist = null;
				if (source != null) {
					String playlistId = source.id;
					// Each id defaults to 0, so callers must pass all four array ids, because
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int fileTemplatesResId = intent.getIntExtra(Radio97559_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titleTemplatesResId = intent.getIntExtra(Radio97559_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionTemplatesResId = intent.getIntExtra(Radio97559_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeIdsResId = intent.getIntExtra(Radio97559_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio97559_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off. A null one still reads the flag, and the
					// save then ends in ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(Radio97559_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before building, so a cancel that arrived while this request was
					// queued skips the work.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
						return;
					}
					else {
						if (source != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expanded playlist keeps the source's id and name and copies
								// its creator, info, annotation, location and folder.
								this.expander = new Playlist.PlaylistExpander(source.id, source.name);
								if (this.expander != null) {
									String[] fileTemplates = resources.getStringArray(fileTemplatesResId);
									String[] titleTemplates = resources.getStringArray(titleTemplatesResId);
									String[] descriptionTemplates = resources.getStringArray(descriptionTemplatesResId);
									String[] trackTypeIds = resources.getStringArray(trackTypeIdsResId);
									this.expander.creator = source.creator;
									this.expander.info = source.info;
									this.expander.annotation = source.annotation;
									this.expander.location = source.location;
									this.expander.path = source.folder;
									newPlaylist = this.expander.addTracks(fileTemplates, titleTemplates, descriptionTemplates, trackTypeIds).build();
						         }
							}
						}
					}
					
					// The expander may be cancelled from the main thread while it is building.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = newPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves on through
							// SAVING to SAVED or ERROR_SAVING and a second broadcast follows.
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} 
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(currentPlaylist, filename);
				
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	
	    	// Handled here because onStartCommand runs on the main thread at once, while
	    	// onHandleIntent would see this intent only after the running job ends.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (this.loader != null) {
	    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (this.expander != null) {
	    			this.expander.cancel();
	    		}
	    		// Stopping the service triggers onDestroy, which also cancels any loader or
	    		// expander still running.
	    		this.stopSelf();
	    	}
    	}
     
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
