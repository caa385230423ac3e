/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. A LOAD intent reads a playlist file, checks its age and stores
 * the result in the static current playlist. EXPAND builds a larger playlist from string-array
 * resources on top of the current one, and may then save it. Each status change is written to
 * private shared preferences, so static helpers elsewhere can ask whether a load, expansion or
 * save is under way. CANCEL is handled in onStartCommand, outside the work queue, so it can
 * interrupt the task that is running.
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

public class Radio97596_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix; the extra keys use their own literal
	 * prefix instead.
	 */
	private static final String PREFIX = "com.galravik.unitedkingdomradio.Radio97596.PlaylistManager.";
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the loaded or expanded playlist is shared with callers of the static accessors
	 * and outlives any one service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Radio97596_PlaylistManager() {
		super("Radio97596_PlaylistManager");
	}

	/* package */
	static final class PlaylistAction {
		public static final String LOAD = PREFIX + "action.LOAD";
		public static final String SAVE = PREFIX + "action.SAVE";
		public static final String EXPAND = PREFIX + "action.EXPAND";
		public static final String CANCEL = PREFIX + "action.CANCEL";
	}

	/* public */
	public static final class PlaylistExtra {
		public static final String MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
		public static final String FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String PLAYLIST_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	}

	/* public */
	public static final class PlaylistBroadcast {
		public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static final String ERROR = PREFIX + "broadcast.ERROR";
	}

	/* public */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/* package */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent addressed to this service. A max age of 0 turns off the staleness check,
		// replacing the 24-hour default that onHandleIntent would otherwise use.
		final Intent loadIntent = new Intent(PlaylistAction.LOAD, null, context, Radio97596_PlaylistManager.class);
		loadIntent.putExtra(PlaylistExtra.FILENAME, filename);
		loadIntent.putExtra(PlaylistExtra.MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/* package */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio97596_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/* package */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file and "STATUS" key that storeStatus writes, so any
		// ContextWrapper can see the service's last state. With no stored value, the result is
		// UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.galravik.unitedkingdomradio.Radio97596.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the file's age is measured from when the
				// load began.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled or failed load with no exception leaves the playlist null and the
				// status unchanged, normally still LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					;
				else {
					final long fileAgeMilliSecs = now - playlistFile.timestamp;
					// A max age of 0 or less accepts any file. Example: with the 86,400,000 ms
					// default, a file 90,000,000 ms old is STALE, and so is any file whose
					// timestamp lies in the future (negative age). In both cases the result is
					// null.
					if (maxAgeMilliSecs > 0L && (fileAgeMilliSecs < 0L || fileAgeMilliSecs > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts it.
						com.galravik.unitedkingdomradio.AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty arguments skip straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps a successful save from falling through to the error
					// report.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
		}
		// Reached when the arguments are invalid or writing throws. Receivers get an ERROR
		// broadcast whose status is ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* package */
	static boolean isExpanding(final ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/* package */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/* package */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.galravik.unitedkingdomradio.Radio97596.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the next step of the
				// worker thread runs.
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is reading or writing is marked cancelled, except while a save is in
		// progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService runs one intent at a time on its worker thread, so the LOAD, EXPAND and
		// SAVE branches never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistAction.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PlaylistExtra.FILENAME);
				final long maxAge = intent.getLongExtra(PlaylistExtra.MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first, so a playlist that finished loading is still
					// discarded once a cancel has arrived.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Send a cancel broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						// Return a loaded playlist
						if (playlist != null) {
							// Signal that a new playlist is available
							final Intent bcIntent = new Intent();
							bcIntent.setAction(PlaylistBroadcast.PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the playlist
							currentPlaylist = playlist;

							// Broadcast the intent just for the playlist
							// object
							bcIntent.putExtra(PlaylistExtra.FILENAME, filename);
							bcIntent.putExtra(PlaylistExtra.PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcIntent);
						}
						return;
					} else {
						final Intent bcIntent = new Intent();
						bcIntent.setAction(PlaylistBroadcast.PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Notify the listener that the playlist can't be
						// loaded
						bcIntent.putExtra(PlaylistExtra.STATUS, status.name());

						bcIntent.putExtra(PlaylistExtra.FILENAME, filename);

						broadcaster.sendBroadcast(bcIntent);
						return;
					}
				}
				// Send an error broadcast
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if (PlaylistAction.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Works on a local copy, so a later setCurrentPlaylist call cannot change the
				// playlist partway through the expansion.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Resources resources;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					final int filesResId = intent.getIntExtra(PlaylistExtra.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PlaylistExtra.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PlaylistExtra.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PlaylistExtra.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PlaylistExtra.FILENAME);
					// A missing filename passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(PlaylistExtra.SAVE_AFTER_EXPANDING, false);

					// While cancelled, nothing is expanded and the cancel is the only report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null)
							&& (resources = getResources()) != null
							&& ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null)) {
						// The four arrays come from the resource ids in the intent's extras. The
						// expander receives them in the same order: files, titles, descriptions,
						// track types.
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expander.annotation = playlist.annotation;
						expander.location = playlist.location;
						expander.path = playlist.folder;
						expandedPlaylist = expander
						.addTracks(files, titles, descriptions, trackTypes)
						.build();
					}

					// A cancel that arrives during build overrides any result, and playlistId lets
					// receivers match the report to the playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						setStatus(PlaylistStatus.EXPANDED);

						// Expand the service playlist if necessary
						com.galravik.unitedkingdomradio.AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Signal that a new playlist is available
							final Intent bcIntent = new Intent();
							bcIntent.setAction(PlaylistBroadcast.PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the playlist
							currentPlaylist = expandedPlaylist;

							// Broadcast the intent just for the playlist
							// object
							bcIntent.putExtra(PlaylistExtra.PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(bcIntent);
						}

						// The save runs only after the EXPANDED broadcast and sends its own SAVED
						// or ERROR broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (PlaylistAction.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in currentPlaylist when this intent reaches the worker thread;
				// savePlaylist sets SAVING again itself.
				savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistExtra.FILENAME));
			} else if (PlaylistAction.CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent may still be busy. This is how CANCEL reaches a task already in progress.
		if (intent != null && PlaylistAction.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The service is asked to stop; onDestroy then cancels any loader or expander that is
			// still active.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction(PlaylistBroadcast.PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(PlaylistExtra.FILENAME, filename);
		broadcaster.sendBroadcast(bcIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction(PlaylistBroadcast.ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set the matching failure or cancel status
		// first. Filename and playlist id are added only when they are known.
		bcIntent.putExtra(PlaylistExtra.STATUS, status.name());
		if (filename != null)
			bcIntent.putExtra(PlaylistExtra.FILENAME, filename);
		if (playlistId != null)
			bcIntent.putExtra(PlaylistExtra.PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcIntent);
	}
}
