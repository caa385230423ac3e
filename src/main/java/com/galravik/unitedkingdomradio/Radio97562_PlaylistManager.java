/*
 * Runs playlist work on an IntentService worker thread, choosing the job by the intent action,
 * which is built from one shared prefix. LOAD reads a file through PlaylistLoader and keeps the
 * result only if it is recent enough. EXPAND rebuilds the loaded playlist from four string-array
 * resources through PlaylistExpander and can then save it. SAVE writes the loaded playlist. Each
 * outcome goes out as a local broadcast, and each state change passes through setStatus, which
 * stores the status in private SharedPreferences so the static helpers can read it from other
 * components. Cancel intents act in onStartCommand, on the caller's thread, because onHandleIntent
 * handles one queued intent at a time.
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

public class Radio97562_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the last loaded or expanded playlist outlives a single service instance; EXPAND
	 * and SAVE both read it.
	 */
	static private Playlist loadedPlaylist;
	

	public Radio97562_PlaylistManager() {
		super("Radio97562_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.galravik.unitedkingdomradio.Radio97562.PlaylistManager.";
	}
	
	/**
	 * Create an intent to load a playlist from the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Radio97562_PlaylistManager.class);
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
		long maxAgeMillis = 0;
		// A max age of zero makes loadPlaylist accept a file of any age. The one-day default in
		// onHandleIntent applies only to LOAD intents that lack this extra.
		intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}
	
	/**
	 * Load the given playlist file.
	 * @param maxAgeMillis - files older than this are treated as stale; zero or less accepts any age.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		PlaylistStatus result = null;
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if( playlistFile != null ) {
			
			try {
				
				// The time is taken before loading, so the age check measures from the start of
				// the load.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				/*
				 * Build the playlist only if loading was neither cancelled nor failed.
				 */
				
				if( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
					
					// ignore
					
				} else {
					// Example: a file stamped two hours ago gives rawAgeMillis 7,200,000. With the
					// one-day limit of 86,400,000 it becomes FRESH. With a limit of 3,600,000 it
					// becomes STALE, and the playlist stays null. A negative age, meaning a
					// timestamp in the future, is rejected unless maxAgeMillis is zero or less.
					long rawAgeMillis = currentTime - playlistFile.timestamp;
					if( maxAgeMillis <= 0 || (rawAgeMillis >= 0 && rawAgeMillis <= maxAgeMillis) ) {
						
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
				// Returns null when the load was cancelled, failed or stale. For cancel and fail,
				// no status is set here, so it stays LOADING.
				return playlist;
				
			} catch (FileNotFoundException exc) {
				
				// A missing file is reported as NOT_FOUND rather than as a loading error.
				result = PlaylistStatus.NOT_FOUND;
				
			} catch (IOException exc) {
				
				exc.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
				
			}
			
		}
		
		// Only the two exception paths reach this line with a status to record.
		if( result != null ) setStatus(result);
		
		return playlist;
	}
	
	/*
	 * Saving stuff
	 */

	private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if( playlist != null && filename != null && !"".equals(filename) ) {
            // Marking SAVING before the write tells onDestroy not to cancel the loader while the
            // file is written.
            setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if( playlistFile == null ) return;
        	
			try {
				
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (IOException exc1) {
				exc1.printStackTrace();
			}
		}
		
		// broadcastError leaves out the filename extra when filename is null.
		setStatus(errorStatus);
        broadcastError(filename, null);
	}

	/*
	 * Basic calls
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if( intent == null ) return;
		
		/*
		 * Load playlist
		 */

		String action = intent.getAction();
		if( (getActionPrefix()+"action.LOAD").equals(action) ) {
			// LOADING is stored first, so isLoading reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
			long DEFAULT_AGE_TO_USE_SAVED_PLAYLIST_IF_AVAILABLE_MILLISECS = Long.valueOf("86400000"); // default to 1 day
			long maxAgeMillis = intent.getLongExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_AGE_TO_USE_SAVED_PLAYLIST_IF_AVAILABLE_MILLISECS);
			
			if( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	        	
			} else {

				// load
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel intent, flagged in onStartCommand, takes priority over any result.
				if( cancelled ) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
					
				} else {
					// The expander may remain from an earlier EXPAND handled by this instance, so
					// its cancelled state also counts here.
					if( ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
						
					} else if( playlist == null ) {

						// inform UI
						Intent playlistNotLoadedBroadcast = new Intent();
						playlistNotLoadedBroadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells the UI why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						playlistNotLoadedBroadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());

						playlistNotLoadedBroadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
												
					} else if( playlist != null ) {
				
						// keep reference
						loadedPlaylist = playlist;
						
						// inform UI
						Intent playlistLoadedBroadcast = new Intent();
						playlistLoadedBroadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						playlistLoadedBroadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedBroadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedBroadcast);
					}
				}
			}
			
		} else {
			
			/*
			 * Expand playlist
			 */
			
			if( (getActionPrefix()+"action.EXPAND").equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = loadedPlaylist;
				// The id is captured before expansion so every error broadcast below can name the
				// playlist.
				String playlistId =	(playlist != null)? playlist.id : null;
				
				if( playlist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {

					// Each id defaults to 0, and Resources.getStringArray throws NotFoundException
					// for an id that does not exist, so callers must supply all four.
					int filesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME");
					// A missing filename gives null, and "".equals(null) is false, so saving can
					// still be requested. savePlaylist then rejects the null name and broadcasts
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                        expandedPlaylist = null;
                        // Returns before any expansion work, so no later status or broadcast
                        // follows.
                        return;

                    } else if( playlist != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if( expander != null ) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.location = playlist.location;
								expander.path = playlist.folder;
								// The playlist's metadata is copied onto the expander, then the
								// four resource arrays are passed in this order, and build()
								// yields the new playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation wins even when build() returned a playlist.
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist before the UI is told.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if( expandedPlaylist != null ) {
							
							// inform UI
							Intent playlistExpandedBroadcast = new Intent();
							playlistExpandedBroadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = expandedPlaylist;
							playlistExpandedBroadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedBroadcast);
						}
						
						if( saveAfterExpanding ) {
							// Saving sets its own SAVED or ERROR_SAVING status after EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} else {
				
				/*
				 * Save playlist
				 */
				
				if( (getActionPrefix()+"action.SAVE").equals(action) ) {
					// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename
					// is missing.
					setStatus(PlaylistStatus.SAVING);
					
					savePlaylist(loadedPlaylist, intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME"));
					
				} else {

					/*
					 * Cancel
					 */

					if( (getActionPrefix()+"action.CANCEL").equals(action) ) {
						// nothing to do
					}
				}
			}
		}
	}

	
	/**
	 * Called every time new work is delivered to the service via {@link Context#startService(Intent)}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread, so a running load or expand is stopped by changing the
		// shared loader's state or calling the expander's cancel.
		if( intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction()) ) {
			cancelled = true;
			if( playlistFile != null ) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander != null ) expander.cancel();
			stopSelf();
		}
		
        // The cancel intent is still queued by super, which is why onHandleIntent must accept it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		
		// While saving, the loader is left alone so the file write can finish.
		if( status != PlaylistStatus.SAVING ) {
		
			if( playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()) ) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if( expander != null && (expander.isAddingTracks() || expander.isBuilding()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The status is stored both in the field, which broadcasts read, and in preferences, which the
	 * static helpers read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Checks whether the saved status is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the saved status is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the saved status is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding also counts as saving, because EXPAND may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private void broadcastError(String filename, String playlistId) {

		// broadcast error
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// status.name() is the receiver's only clue to which step failed, such as
		// CANCELLED_LOADING or ERROR_EXPANDING.
		broadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) broadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
		if( playlistId != null )  broadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {

		// inform UI
		Intent playlistSavedBroadcast = new Intent();
		playlistSavedBroadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedBroadcast.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistSavedBroadcast);
	}
	
	/*
	 * Utils
	 */
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot, matching
		// saveStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if( sharedPreferences != null ) {
			if( sharedPreferences.contains("STATUS") ) {
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return result;
	}

	private void saveStatus(String preferenceKey, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if( editor != null ) {
				editor.putString(preferenceKey, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
	
}
