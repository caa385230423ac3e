package com.galravik.unitedkingdomradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Radio97588 Activity
 *
 */
public class Radio97588 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	//
	// Constants
	//

	private static final String PLAYLIST_FILE_NAME = "Radio97588_playlist.json";
	/**
	 * Name of a cache file that cacheConnection merges into the active cache and then deletes once
	 * the cache service connects.
	 */
	private static final String AUDIO_CACHE_FILE_NAME = "Radio97588_cache.dat";
	/**
	 * Name handed to AudioCacheService.setActiveCache as the cache file in use when the cache
	 * service connects.
	 */
	private static final String AUDIO_CACHE_CURRENT_FILE_NAME = "audio_cache.dat";
	/**
	 * Path given to every PlaylistExpander built here, in both onCreate and expandPlaylist, so
	 * each playlist they build carries the same path.
	 */
	private static final String PLAYLIST_PATH = "Radio97588/radio_playlist_468639_504518_97588";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), used as the largest age accepted for a saved
	 * playlist file in loadPlaylist calls.
	 */
	private static final long MS_PER_DAY = 86400000L;
	/**
	 * Player type written to audioService.playerType and to EXTRA_PLAYER_TYPE on each path that
	 * starts or changes playback from this screen.
	 */
	private static final int PLAYER_TYPE_LOCAL = 3;
	/**
	 * Request code passed to startActivityForResult in requestWriteSettings and matched in
	 * onActivityResult; it must differ from the context-menu group ids, which are also used as
	 * permission request codes.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Name of the shared preferences file behind getPrefs; it holds the repeat and shuffle modes.
	 * Scroll position and player state go to the activity's own getPreferences file instead.
	 */
	private static final String SETTINGS_KEY = "com.galravik.unitedkingdomradio.AudioActivity";
	/**
	 * These three keys are written by saveScrollPosition into getPreferences, and PREF_LIST_INDEX
	 * is read back by restoreScrollPosition.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * The two mode keys hold an enum name() and are read back with valueOf, so renaming an enum
	 * constant would make valueOf throw on a value stored earlier.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Returned by getActivityTypeForAnalytics.
	 */
	private static final String STREAM_ACTIVITY_ANALYTIC_TITLE = "Radio";

	/**
	 * Launch-intent extras read in onCreate: AutoPlayTrack is read only on a fresh create, and
	 * fromNotification turns off autoPlayOnStart.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Extra keys sent to and received from the audio, cache and playlist services; their text must
	 * match what those services read and write.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.galravik.unitedkingdomradio.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.galravik.unitedkingdomradio.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.galravik.unitedkingdomradio.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.galravik.unitedkingdomradio.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.galravik.unitedkingdomradio.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.galravik.unitedkingdomradio.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.galravik.unitedkingdomradio.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE";

	/**
	 * Actions for intents sent to AudioService and AudioCacheService from the context menu and
	 * onStart.
	 */
	private static final String ACTION_AUDIO_START = "com.galravik.unitedkingdomradio.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.galravik.unitedkingdomradio.audio.action.PLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.galravik.unitedkingdomradio.AudioCache.action.DELETE";

	/**
	 * Broadcasts from the audio service; onStart adds all five to one filter and
	 * AudioServiceReceiver handles them.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.galravik.unitedkingdomradio.broadcast.ERROR";

	/**
	 * Extras and result broadcasts of SetRingtoneService; setSoundFromItem fills the extras and
	 * SetRingtoneReceiver is registered for the two broadcasts.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR";

	/**
	 * Actions sent to Radio97588_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.action.SAVE";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
	/**
	 * Result broadcasts of the playlist manager, each handled by a branch of
	 * PlaylistManagerReceiver.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.galravik.unitedkingdomradio.Radio97588.PlaylistManager.broadcast.ERROR";

	//
	// Private Static Variables
	//

	private static boolean debugEnabled = true;

	/**
	 * Shared helper that isParentReachable asks with this activity and a theme name.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Saved-state key for trackInfoItem; when it is present on restore, onCreate treats a
	 * track-info fetch as pending and loads the playlist with a maximum age of 0.
	 */
	private static final String SAVED_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATUS_TEXT = "StatusText";

	/**
	 * Keys for the track-info dialog fields, written in onSaveInstanceState and read back in
	 * onCreate so the dialog can be rebuilt after recreation.
	 */
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Refresh-menu flags saved with the instance state, so a refresh animation requested before
	 * recreation starts again once the new menu exists.
	 */
	private static final String KEY_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Key for lastBadHtml in the saved state.
	 */
	private static final String SAVED_DEBUG_BAD_HTML = "LastBad7Html";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Context-menu group ids decide the action in onContextItemSelected, while each item id
	 * carries the playlist position. The three set-sound ids are also used as permission request
	 * codes, which onRequestPermissionsResult maps back to a sound type.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Playback group ids; PLAY and RESUME both go to playTrack, while PAUSE and STOP act only on
	 * the current track of the playlist the service holds.
	 */
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RETURN_TO_START = 18;

	/**
	 * Cache group ids; the download, cancel and delete actions go to the bound cache service, or
	 * to a started AudioCacheService when none is bound.
	 */
	private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog runs each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Lowercased in getAnalyticsEvent, giving "radio_event".
	 */
	private static final String STATION_PREFIX = "Radio";

	//
	// Private Variables
	//

	private AudioCacheService cacheService;

	/**
	 * serviceStarting is set just before bindService and serviceBound once the connection arrives;
	 * onStop clears both. Together they keep onStart and playTrack from binding a second time.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy, so each use first checks
	 * it for null.
	 */
	private AudioService audioService;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * These views are looked up lazily on first use; onStop clears trackTitleView and seekBar, and
	 * playTrack clears trackTitleView so the next updateNowPlayingUi sets the title again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * Refresh menu item, or null before the menu exists or when the refresh entry was removed;
	 * startRefreshAnimation and stopRefreshAnimation set its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Playlist shown in the list; it may be replaced by the manager's playlist or by the service's
	 * own instance in onServiceConnected.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True while the track-info dialog is open; saved in the instance state and cleared by the
	 * dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * Receivers registered in onStart and unregistered in onStop; a null field means the receiver
	 * is not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True only on a fresh launch not coming from a notification; cleared once refreshList or
	 * onServiceConnected has handled it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when a refresh animation was asked for before the menu item existed, so that
	 * onCreateOptionsMenu starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Texts shown in the track-info dialog. onPrepareDialog hides the section of any field that is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched; non-null while a fetch is pending and saved as a
	 * parcelable so the progress dialog can resume after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch task in flight, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * True when the track resources hold entries the playlist manager must expand; it picks
	 * between the manager route and direct building, and onStop and onRestart check it.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and compared with the
	 * no_track string by AudioServiceReceiver.
	 */
	private String statusText;

	/**
	 * Flags that decide which entries onCreateItemContextMenu adds, whether onContextItemSelected
	 * acts on them, and whether the share action is kept in the options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	//
	// Protected Variables
	//

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Station id used for the fallback share text; -1 until onCreate fills in the default id.
	 */
	int stationId = -1;

	//
	// Private Methods
	//

	private SharedPreferences getPrefs() {
		// Opens the mode preferences file named by SETTINGS_KEY.
		return getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
	}

	/**
	 * Sets the shuffle mode on this activity's playlist and on the service's playlist, since they
	 * may be separate objects, stores it, and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// if this is the current playlist, then set it's mode
		if(playlist != null)
			playlist.shuffleMode = mode;
		// if the audio service is present, set its mode
		if(audioService != null) {
			// The service may still hold an older Playlist instance than the activity, so its mode
			// is set separately.
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
				servicePlaylist.shuffleMode = mode;
		}
		// Indicate the mode in shared preferences
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored by name; currentShuffleMode turns it back into the enum with valueOf.
				// commit writes synchronously before returning.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		// Display message if necessary
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same steps as setShuffleMode for the repeat mode, except that the service is updated through
	 * its own setRepeatMode instead of through its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Asks the playlist manager to read the saved playlist file if it is no older than maxAge
	 * milliseconds. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(this, Radio97588_PlaylistManager.class);
		intent.setAction(ACTION_PLAYLIST_LOAD);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	/**
	 * Builds an expander with no tracks added and stores it in the manager as the current
	 * playlist, then sends the resource ids so the manager can fill it and save the result. The
	 * reply comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(getApplicationContext(), Radio97588_PlaylistManager.class);
		intent.setAction(ACTION_PLAYLIST_EXPAND);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		// Repeat starts as OFF here; the stored repeat mode is applied again when the EXPANDED
		// broadcast arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The playlist to expand goes through the manager's static setter before the service is
		// started, rather than through the intent.
		Radio97588_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio97588_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio97588_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio97588_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio97588_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);

		// The animation keeps running until an EXPANDED or ERROR_EXPANDING broadcast arrives or
		// onStop runs.
		startRefreshAnimation();
	}

	/**
	 * Picks the shuffle mode from the first source that has one: the stored preference, then this
	 * playlist, then the service, then SEQUENTIAL. For example, with nothing stored, no playlist
	 * and a connected service in SHUFFLE, the result is SHUFFLE.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		// valueOf throws for an unknown name rather than returning null, so the null check below
		// only covers the case where nothing was stored.
		if(storedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads from the activity's own getPreferences file, not getPrefs, and scrolls to the saved
	 * row, or to row 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if(pref != null) {
			int scrollPos = pref.getInt(PREF_LIST_INDEX, 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(scrollPos);
		}
	}

	/**
	 * Saves the first fully visible row, together with the playlist's state and current index,
	 * when the layout manager exists.
	 */
	private void saveScrollPosition() {
		if(layoutManager != null) {
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as row 0 so
			// restoreScrollPosition always gets a valid index.
			if(scrollPos == RecyclerView.NO_POSITION)
				scrollPos = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if(pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if(editor != null) {
					editor.putInt(PREF_LIST_INDEX, scrollPos);
					if(playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 (M) the answer is true; from M on, it comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Saves the pending request, then asks the user before opening the system write-settings
	 * screen. onActivityResult checks the permission again and resumes with requestRingtone.
	 * Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettings(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The screen is opened for this app's own package, so the user grants
							// the permission to this app.
							intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Any button other than the positive one drops the pending request.
							pendingType = -1;
							pendingItemId = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingItemId = -1;
				}
			});

	}
	/**
	 * Returns false only when a TelephonyManager reports PHONE_TYPE_NONE; with no TelephonyManager
	 * the answer stays true.
	 */
	private boolean hasCellularService() {
		boolean hasCellular = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
			hasCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasCellular;
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; setSoundFromItem refuses to run
	 * otherwise.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The same click listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Context-menu group and playlist position of a sound request waiting on a permission; -1 in
	 * both means none is pending, and each outcome resets them.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	/**
	 * When storage write permission is already held, sets the sound right away. Otherwise it
	 * requests the permission, after a rationale dialog if the system asks for one, using the
	 * group id as request code so onRequestPermissionsResult can pick the sound type.
	 */
	private void requestRingtone(int type, int itemId) {
		// cache the parameters in case we have to get permission
		pendingType = type;
		pendingItemId = itemId;
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// If we don't have permission
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Determine if we need to show a rationale permission to the user
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is pendingType, one of the three set-sound
									// group ids, which onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions(
										Radio97588.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingItemId = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingType = -1;
							pendingItemId = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
		}
		else {
			// Maps the menu group to a RingtoneManager type; an unknown group does nothing, but
			// the pending values below are still cleared.
			switch(type) {
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
					setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_GROUP_SET_ALARM:
					setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Shows the progress action view on the refresh item. Before the menu exists it only sets
	 * startProgressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		// the menu is not ready yet; start once it is created
		else startProgressWhenReady = true;
	}

	/**
	 * Clears the action view and the pending flag, so a menu created later will not start the
	 * animation again.
	 */
	private void stopRefreshAnimation() {
		if(refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * True only when html is non-null and not equal to the last recorded bad response; a null
	 * argument gives false.
	 */
	private boolean differsFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Last response recorded by the stream-info error callback; volatile so a write made on one
	 * thread is seen on others. Kept across recreation through the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * Shows exactly one of the play and pause buttons. Playing is treated as false unless the
	 * service holds this activity's playlist, so playback of another playlist shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(playing)
				playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the service is connected and its playlist is the same playlist as this one
	 * according to isSamePlaylist; AudioServiceReceiver ignores broadcasts otherwise.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Maps a RingtoneManager type to its display name for toast messages.
	 */
	private String getSoundTypeName(int soundType) {
		int nameRes = 0;
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;

			default:
				// Only the ringtone, notification and alarm types are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(nameRes);
	}

	/**
	 * Ignores null or empty messages. One Toast is created lazily and reused, with its text
	 * replaced on each call.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Stores the current playlist in the manager through the static setter, then asks the manager
	 * to write it to PLAYLIST_FILE_NAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(this, Radio97588_PlaylistManager.class);
		intent.setAction(ACTION_PLAYLIST_SAVE);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
		Radio97588_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Receives a stream-info result. The pending-fetch fields are cleared at once and the dialog
	 * work is posted to the handler. For example, item title "Station" with song title "Tune"
	 * gives "Station", two line separators, then "Tune".
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;

		// Posting moves the dialog work onto the handler's thread, the thread that created this
		// activity.
		if(handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// With no info, or the empty marker, only the item title is shown and the
					// metadata text is empty, so onPrepareDialog hides that section.
					if(info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");

						trackInfoTitle = info.getSongTitle().length() > 0
							? item.title + lineSep + lineSep + info.getSongTitle()
							: item.title;

						// Builds five lines: online or offline status (any non-zero status counts
						// as online), current and unique listeners, peak, maximum, and bitrate.
						trackInfoShoutcast = getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Stream info has no artist, album or year, so those sections are hidden in
					// the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so a new dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
	}

	/**
	 * Creates the adapter the first time, or gives the existing one the new playlist, restores the
	 * scroll row, then consumes a pending auto-play if the service is connected. For example, a
	 * launch with AutoPlayTrack 3 and a stopped service plays track 3 and resets the request to
	 * -1.
	 */
	private void refreshList() {
		if(recyclerView == null)
			return;
		// The adapter receives this activity as its click and context-menu listener.
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio97588));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		// Without a connected service nothing is started; onServiceConnected consumes the pending
		// auto-play later.
		if(playlist != null && audioService != null) {
			boolean playlistsMatch;
			// A track starts only when the service is stopped, or paused on a different playlist,
			// so active playback and a pause on this playlist are left alone.
			if(autoPlayTrack >= 0) {
				playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
					|| audioService.isPaused() && !playlistsMatch)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if(autoPlayOnStart) {
				playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
					|| audioService.isPaused() && !playlistsMatch)
					playTrack(0);
			}
			else return;
			// Reached only after one of the two auto-play branches; when neither request is
			// pending the method has already returned.
			autoPlayOnStart = false;
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. When the service has no playlist,
		// the new one is given to it directly.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkState();
				// Runs only when the service holds a different object from this activity's
				// playlist; when it holds the same object, only the playback state is copied.
				if(!servicePlaylist.equals(playlist)) {
					// A different playlist altogether: the service keeps its own list and is not
					// changed.
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is trusted only when its item there is the one actually
					// playing. Otherwise the playing item is searched for in the new list, by item
					// first and then by URI; for example, a track moved from index 2 to 5 is found
					// at 5.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index as it is.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state so the list rows show the right state for
				// the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// From here the service plays from the new playlist object, as a local player.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_LOCAL;
		}
	}

	// Fixed feature switches of this activity.
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isAudioCacheEnabled() {
		return false;
	}

	/**
	 * Reads the stored repeat mode; OFF when nothing is stored.
	 */
	private Playlist.RepeatMode storedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString(PREF_REPEAT_MODE, null) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Gives "radio_event" from the lowercased prefix.
	 */
	private static String getAnalyticsEvent() {
		return (STATION_PREFIX).toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97588_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return STREAM_ACTIVITY_ANALYTIC_TITLE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of parent activities, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether a parent screen can be reached for the "material" theme.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The request code is the set-sound group id passed by requestRingtone. A grant of the first
	 * permission sets the sound for pendingItemId; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch(requestCode) {
			case CONTEXT_MENU_GROUP_SET_RINGTONE: {
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// permission was granted, set the ringtone.
					setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				// else permission denied: no action is taken.
				break;
			}

			case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// permission was granted, set the notification sound.
					setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				// else permission denied: no action is taken.
				break;
			}

			case CONTEXT_MENU_GROUP_SET_ALARM: {
				if(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// permission was granted, set the alarm sound.
					setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				// else permission denied: no action is taken.
				break;
			}

			// Other request codes are handed to the base class.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every request code, including the ones handed to the base class.
		pendingType = -1;
		pendingItemId = -1;
	}

	/**
	 * Runs checks in order, each stopping with a long toast: external storage mounted, a playlist
	 * present, a valid index, not a live stream, and cellular service for ringtones. It then hands
	 * the item, folder and sound type to SetRingtoneService.
	 */
	private void setSoundFromItem(int itemId, int type) {
		if(!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// An index outside the playlist is treated the same as a missing item.
		if(playlist != null) {
			AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}
				// A ringtone is refused on a device with no phone radio; notification and alarm
				// sounds are still allowed.
				if(!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(EXTRA_AUDIO_ITEM, item);
				intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
				intent.putExtra(EXTRA_RINGTONE_TYPE, type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Refreshes title, time and buttons only while the service holds this playlist. The title is
	 * set only when no title view is cached yet; playTrack and onStop clear that cache so the
	 * title is set again after them.
	 */
	private void updateNowPlayingUi() {
		if(audioService != null) {
			if(isPlayingPlaylist()) {
				if(audioService.hasCurrentTrack()) {
					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					// A position of -1 from the service is shown as "0:00".
					setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
					if(audioService.isPlaying() && timeCurrentView != null) {
						// Any pending tick is removed before posting a new one, so only one
						// once-a-second chain of progressRunnable runs.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
				else setTimeText("0:00");

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Created on the thread that builds the activity; callbacks from background tasks post their
	 * UI work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the time every second while the service is playing and reschedules itself only then,
	 * so the chain ends when playback stops or pauses.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				// With a seek bar, position -1 is passed to the bar unchanged but shown as "0:00";
				// without one only the time text is updated.
				if(seekBar != null) {
					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					isTimeTextEnabled();
					int pos = audioService.getPosition();
					if(pos != -1)
						setTimeText(TimeFormatter.format(pos));
					else setTimeText("0:00");
					if(audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text. With title "Song", album "Best", artist "Band" and extra "1999", the
	 * inner text is "Song (Best, Band, 1999)". Missing parts are dropped with their commas, and
	 * the parentheses are omitted when all three are empty. A stream URL follows after a space.
	 * With no title, the text is the URL alone, or empty. A non-empty text is wrapped in the
	 * listening_to string; an empty one is returned as "".
	 */
	private String getListeningToText(AudioItem audioItem) {
		String txt = "";
		if(audioItem != null) {
			txt = audioItem.title;
			if(txt != null && txt.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveExtra = year != null && year.length() > 0;

				if(haveAlbum || haveArtist || haveExtra) {
					txt += " (";
					if(haveAlbum) {
						txt += album;
						if(haveArtist)
							txt += ", " + artist;
						if(haveExtra)
							txt += ", " + year;
					}
					else if(haveArtist) {
						txt += artist;
						if(haveExtra)
							txt += ", " + year;
					}
					else if(haveExtra) {
						txt += year;
					}
					txt += ")";
				}

				if(audioItem.hasShareableUri()) {
					if(txt.length() > 0)
						txt += " ";
					txt += audioItem.uri;
				}
			}
			else {
				txt = "";
				if(audioItem.uri != null && audioItem.uri.length() > 0)
					txt = audioItem.uri;
			}
		}
		return txt.length() > 0 ? getString(R.string.listening_to, txt) : "";
	}

	/**
	 * Icon and text colors for the control bar; applyToolbarColors replaces the starting values.
	 */
	private int iconColor = -536870913;
	private int altIconColor = -536870913;

	/**
	 * A color of -1 means none was given, and the text color of the toolbar theme is used if the
	 * theme defines one. The accent color of that theme, falling back to the icon color, is stored
	 * in altIconColor. Play, pause and stop icons are tinted with SRC_IN, which keeps their shape
	 * and replaces their color.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(attr != 0)
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
		}
		else iconColor = color;

		altIconColor = iconColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(attr != 0)
			altIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), iconColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null)
			title.setTextColor(iconColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if(time != null)
			time.setTextColor(iconColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if(stop != null)
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Flips on every blink tick; it is the visibility the next tick applies.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each tick shows or hides the time text. The timer is started for Preparing, Playing and
	 * Stopped, and stopped for Paused and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Looks up the time view lazily and caches it; when it is not in the layout the text is
	 * dropped.
	 */
	private void setTimeText(String text) {
		if(timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Moves the playlist's current index, then, if the adapter has an item there and the service
	 * is connected, gives the service this playlist and sends a play intent with the index.
	 * Without an item or a service, only the index moves.
	 */
	private void playTrack(int index) {
		if(playlist != null)
			playlist.setCurrentIndex(index);
		// Reads the item from the adapter, so refreshList must have created one first.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_LOCAL;
			// Turned off here because the play intent just below starts the track.
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			audioIntent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(audioIntent);

			// Cleared so the next updateNowPlayingUi sets the new track's title.
			trackTitleView = null;
			// When not bound yet, the play intent itself is used to bind, and serviceStarting
			// keeps onStart from binding again.
			if(!serviceBound) {
				serviceStarting = true;
				bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else updateNowPlayingUi();
		}
	}

	//region Overrides
	//==============================================================================================

	private int toolbarColor;

	/**
	 * Sets the screen layout; the controls are added into it in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen in order: controls, buttons, list, restored state, launch extras, then the
	 * playlist through the manager or directly, and last the banner, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart, which always runs after onCreate, registers receivers
		// with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97588_activity_title);

		// replace the view stub with the radio controls
		ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is filled with the radio controls layout before the button lookups below, since
		// they find the buttons inside it.
		if(controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID as the inflated id, the inflated controls keep the id from their own
			// layout.
			controlsViewStub.setInflatedId(View.NO_ID);
			View inflated = controlsViewStub.inflate();
			if(inflated == null) {
				// stub no longer need, hide it.
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// The list is found without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's own size, so RecyclerView can skip a full layout on item
		// changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station is used only while no id has been set.
		if(stationId == -1)
			stationId = StationNames.getDefaultId(this);

		// True when a track-info fetch was pending at the time the state was saved.
		boolean showGettingInfoDialog = false;
		// if an existing state bundle is present, restore the state
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml  = savedInstanceState.getString(SAVED_DEBUG_BAD_HTML);
			trackInfoItem  = savedInstanceState.getParcelable(SAVED_TRACK_INFO);
			// A saved trackInfoItem means a fetch was pending, which is treated like an open info
			// dialog when choosing the playlist age below.
			showGettingInfoDialog = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			// The restored status text goes back into the title view at once.
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if(statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Parse the intent used to launch the activity.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// Read only on a fresh create, so recreation after rotation does not start the track
			// again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// For example, a fresh launch from the launcher gives true, while a launch from the
		// notification or any recreation gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// if the playlist is not being loaded by some other activity instance
		if(!Radio97588_PlaylistManager.isLoading(this)) {
			// determine if the playlist items are expandable. If they are, then the
			// playlist is loaded through the playlist manager, accepting a cached copy
			// up to 24 hours old.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio97588_track_types, R.array.Radio97588_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 is passed instead of a day when the info dialog was open or
				// pending.
				loadPlaylist(showingTrackInfo || showGettingInfoDialog ? 0 : MS_PER_DAY);
			}
			else {
				// Tracks needing no expansion are built here from the resource arrays at once,
				// with no manager round trip, and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander sources = expander.addTracks(this,
					R.array.Radio97588_track_files,
					R.array.Radio97588_track_titles,
					R.array.Radio97588_track_descriptions,
					R.array.Radio97588_track_types);
				sources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				sources.shuffleMode = currentShuffleMode();
				sources.repeatMode = Playlist.RepeatMode.OFF;
				sources.ownerClassName = getClass().getName();
				// Repeat starts as OFF; the stored repeat mode is applied only when a playlist
				// arrives from the manager.
				this.playlist = sources.build();

				refreshList();
			}
		}
		else {
			// if the playlist expandable status is unknown.
			if(savedInstanceState == null) {
				// Another instance is loading; this one gets the playlist through its receiver
				// after onStart. With saved state, the restored flags are kept instead.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio97588_track_types, R.array.Radio97588_track_files);
				needRefreshAction = playlistExpandable;
			}
			// if the playlist is expanding, then enable the animation.
			if(Radio97588_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();

		// -1 means use the colors of the toolbar theme until onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}

	/**
	 * A vibrant color of -1 means none was found and the control bar background stays as it is;
	 * the accent color goes to applyToolbarColors, where -1 picks the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		if(vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(accentColor);
	}

	/**
	 * Keeps the share action always visible with its icon, or removes it. The refresh item is kept
	 * only when needRefreshAction is set, and a refresh animation requested earlier starts now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			// Clearing refreshItem keeps startRefreshAnimation from using an item that is no
			// longer in the menu.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu actions. The shuffle cases leave handled false, so the base class also
	 * receives them; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The scroll row is saved first, so the refreshList that follows the EXPANDED
			// broadcast restores it.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Builds share text from the service's now-playing text plus a shareable URI, else
			// from this playlist's current item, else from the station name. The service branch
			// does not check which playlist the service holds.
			case R.id.share: {
				String extra = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						extra = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri()) {
						if(extra.length() > 0)
							extra += " ";
						extra += currentItem.uri;
					}
				}
				else if(playlist != null){
					if(playlist.getCurrentIndex() != -1) {
						extra = getListeningToText(playlist.getCurrentItem());
					}
				}
				// For example, with nothing playing and no current index, the text is the
				// listening_to string built around the station name.
				if(extra.length() == 0)
					extra = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,extra);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels a running info task, stops the blink timer and drops the service reference; the
	 * binding itself is undone in onStop.
	 */
	@Override
	public void onDestroy() {
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		if(blinkTimer != null)
			blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the track-info state and the refresh flags. The dialog's scroll offset is read only
	 * while the dialog is showing, otherwise the value from the last showing stays unsaved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, so its presence on restore signals the pending
		// fetch.
		if(trackInfoItem != null)
			outState.putParcelable(SAVED_TRACK_INFO, trackInfoItem);

		outState.putString(SAVED_DEBUG_BAD_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_REFRESH_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll row and player state are saved each time the screen loses focus.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reads the player type, binds the audio service unless already bound or binding, registers
	 * the three receivers that are not yet registered, and refreshes the now-playing UI.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// The START intent carries the local player type, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent audioIntent = new Intent(ACTION_AUDIO_START,
				null, this, AudioService.class);
			audioIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LOCAL);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter broadcastFilter = new
				IntentFilter(BROADCAST_STATE_CHANGED);
			broadcastFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			broadcastFilter.addAction(BROADCAST_POSITION_CHANGED);
			broadcastFilter.addAction(BROADCAST_TRACK_CHANGED);
			broadcastFilter.addAction(BROADCAST_ERROR);
			// Each filter also carries the default category.
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, broadcastFilter);
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Fills the controls right away when the service was still bound.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters the receivers, and drops the cached views, ticks and animation.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable && !Radio97588_PlaylistManager.isSaving(this))
			savePlaylist();
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bound or pending connection is undone. Both flags are reset so that the next onStart
		// binds again.
		if(serviceBound || serviceStarting) {
			// Unbinding also undoes a bind that was requested but has not connected yet; both
			// flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped and looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		if(timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		stopRefreshAnimation();
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The dialog system calls this once per id until removeDialog. The info dialog inflates
	 * trackInfoView for onPrepareDialog to fill, and the progress dialog's cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Closing the info dialog by OK or by cancel clears the flag, so it is
							// not saved as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only a cancel during a running fetch stops the task and clears the
						// pending item.
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							// Removing the dialog makes the next showDialog build it again through
							// onCreateDialog.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fill in the track info dialog, or start fetching the track info.
	 */
	@Override
	protected void onPrepareDialog(int prId, Dialog pr) {
		super.onPrepareDialog(prId, pr);
		switch(prId) {
			case DIALOG_TRACK_INFO: {
				// Filled only while showingTrackInfo is set. Each section below, made of heading,
				// divider and text, is hidden when its field is null or empty.
				if(showingTrackInfo && trackInfoView != null) {
					// An empty or missing title is replaced with the track_has_no_title string.
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));

					// The same show-or-hide pattern repeats for artist, album, year, stream
					// metadata and description.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if(artistTextLine != null)
							artistTextLine.setVisibility(View.VISIBLE);
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if(artistTextLine != null)
							artistTextLine.setVisibility(View.GONE);
						if(artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumTextLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if(albumTextLine != null)
							albumTextLine.setVisibility(View.VISIBLE);
						if(albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if(albumTextLine != null)
							albumTextLine.setVisibility(View.GONE);
						if(albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearTextLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if(yearTextLine != null)
							yearTextLine.setVisibility(View.VISIBLE);
						if(yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if(yearTextLine != null)
							yearTextLine.setVisibility(View.GONE);
						if(yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastTextLine != null)
							shoutcastTextLine.setVisibility(View.VISIBLE);
						if(shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastTextLine != null)
							shoutcastTextLine.setVisibility(View.GONE);
						if(shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descTextLine = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descHeading != null)
							descHeading.setVisibility(View.VISIBLE);
						if(descTextLine != null)
							descTextLine.setVisibility(View.VISIBLE);
						if(descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							// The saved scroll offset is restored only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descHeading != null)
							descHeading.setVisibility(View.GONE);
						if(descTextLine != null)
							descTextLine.setVisibility(View.GONE);
						if(descTextView != null)
							descTextView.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Each showing of the progress dialog starts a fetch for trackInfoItem. Live streams
			// use StreamInfoTask on the URI, assets use AssetInfoTask, and other items use
			// FileInfoTask.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = trackInfoItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						// When this check fails the dialog is filled with empty info and no task
						// is started.
						if(differsFromLastBad(item.uri)) {
							trackInfoItem = item;
							// The result callback goes to showTrackInfo, which posts its UI work
							// to the handler.
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResolveListener() {
								@Override
								public void onResolved(final TrackInfo2 info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(final String badHtml, final int code) {
									// On error the pending fetch is cleared, the bad response is
									// recorded if new, and a toast is shown.
									infoTask = null;
									trackInfoItem = null;

									removeDialog(DIALOG_GETTING_TRACK_INFO);

									if(differsFromLastBad(badHtml))
										lastBadHtml = badHtml;

									showToast(getString(R.string.error_invalid_track_info_response));
								}
							});
							infoTask = task;
							task.execute(item.uri);
						}
						else showTrackInfo(item, TrackInfo2.empty());
					}
					else {
						this.trackInfoItem = item;
						// One callback serves both the asset and the file task; it posts to the
						// handler before touching dialogs and fields.
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo metadata) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										infoTask = null;
										trackInfoItem = null;

										removeDialog(DIALOG_GETTING_TRACK_INFO);

										// Without metadata the artist, album and year are blank,
										// so only title and description are shown.
										if(metadata != null) {
											trackInfoTitle = item.title;
											trackInfoAlbum = metadata.album;
											trackInfoArtist = metadata.artist;
											trackInfoYear = metadata.year;
											trackInfoShoutcast = null;
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
										}
										else {
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = null;
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
										}

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};
						if(item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A playlist folder is put in front of the asset name; for example
								// folder "music" and uri "a.mp3" give "music/a.mp3".
								if(folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								// openFd throws IOException when the asset cannot be opened; the
								// catch clears the pending fetch and posts a toast.
								task.execute(getAssets().openFd(uri));
							}
							catch(IOException ex) {
								ex.printStackTrace();

								infoTask = null;
								trackInfoItem = null;

								if(handler != null)
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showToast(getString(R.string.error_extracting_metadata,
												item.uri));
										}
									});
							}
						}
						else {
							FileInfoTask task = new FileInfoTask(listener);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// No pending item: the progress dialog is removed and an error toast shown.
					if(handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showToast(getString(R.string.error_could_not_get_selected_item));
							}
						});
				}
				break;
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with current playback, returning whether anything changed so onPostExecute can refresh the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist, cacheService, audioService and recyclerView the task reads.
		 */
		Radio97588 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if(owner.playlist != null && owner.cacheService != null) {
				// Both network switches are read once for the whole pass.
				boolean cacheEnabled = NetworkState.isCachingAllowed();
				boolean queueEnabled = NetworkState.isDownloadAllowed();

				// With a service, each item's cache record is checked against its file and the
				// playing state is applied; without one, only the file checks run.
				if(owner.audioService != null) {
					boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current track.
					AudioItem currentItem = playing
						? owner.audioService.getCurrentItem()
						: AudioItem.empty();
					int count = owner.playlist.size();
					// The loop stops early when the task is cancelled.
					for(int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						if(item == null)
							continue;
						String uri = item.uri;
						boolean current = item.isSameTrack(currentItem);
						// check if the item is cached
						if(owner.cacheService.isItemAvailable(uri)) {
							// get info on the cached item
							CacheItem cacheItem = owner.cacheService.getItem(uri);
							// if the cached recording is pinned.
							if(cacheItem.completed) {
								// determine if the output file exists
								boolean outFileExists = cacheEnabled
									&& owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
								// if the output file not exist.
								if(!outFileExists) {
									// set the item state to none. do not delete.
									owner.cacheService.setItemCompleted(uri, false);
									changed = true;
								}
							}
							// otherwise, if the item is downloaded and not pinned.
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// determine if the output file exists
								boolean outFileExists = cacheEnabled
									&& owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
								// if the file exists
								if(outFileExists)
									// mark the item cache state as completed without deleting.
									owner.cacheService.setItemCompleted(uri, true);
								// otherwise, the out file does not exist.
								else
									// set the cache state to none
									owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							// The state is read from the snapshot taken before the updates above.
							CacheItem.CacheState state = cacheItem.state;
							// if queuing is enabled and the item is already queued.
							if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
								// if the item is downloadable and is not a stream.
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									// A queued, downloadable, non-stream item is requested again
									// when queuing is allowed.
									owner.cacheService.requestDownload(item.uri);
								}
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playing || !current)) {
								// if the item appears to be playing or streaming, but there
								// is either no active item being played or another item is being
								// played, indicate the item is stopped.
								owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The track the service is on gets STREAMING, PLAYING or PAUSED from the
						// service's own state.
						if(playing && current) {
							if(owner.audioService.isPlaying()) {
								if(owner.audioService.isStreaming())
									owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								else owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if(owner.audioService.isPaused()) {
								owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, an item whose completed file is present, or whose record
					// needs no change, is skipped and does not set changed.
					int count = owner.playlist.size();
					for(int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						if(item == null)
							continue;
						String uri = item.uri;
						if(owner.cacheService.isItemAvailable(uri)) {
							CacheItem cacheItem = owner.cacheService.getItem(uri);
							if(cacheItem.completed) {
								boolean outFileExists = cacheEnabled
									&& owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
								if(!outFileExists)
									owner.cacheService.setItemCompleted(uri, false);
								else continue;
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean outFileExists = cacheEnabled
									&& owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
								if(outFileExists)
									owner.cacheService.setItemCompleted(uri, true);
								else owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
							else continue;
							changed = true;
						}
					}
				}
			}
			else if(owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is refreshed only when the task was not cancelled and something changed.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	//------------------
	// ItemClickListener
	//------------------

	@Override
	public final void onItemClick(final int position) {
		// A negative position, such as RecyclerView's NO_POSITION, is ignored.
		if(position < 0)
			return;

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	//--------------------------
	// ContextMenuClickListener
	//--------------------------

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position gives no menu. Each entry's item id is the row position and its
		// group id the action, which onContextItemSelected decodes.
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
					position, 0, R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs a phone radio, matching the check in setSoundFromItem.
		if(canSetRingtone && hasCellularService()) {
			menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE,
					position, 0, R.string.audio_context_menu_ringtone);
		}

		if(canSetNotification) {
			menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION,
					position, 0, R.string.audio_context_menu_notification_sound);
		}

		if(canSetAlarm){
			menu.add(CONTEXT_MENU_GROUP_SET_ALARM,
					position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(canShare) {
			menu.add(CONTEXT_MENU_GROUP_SHARE,
					position, 0, R.string.audio_context_menu_share);
		}
	}

	//----------------
	// OnClickListener
	//----------------

	@Override
	public void onClick(View view) {
		// Sends play, pause or stop intents to the connected service. Previous and next go to the
		// service only while it plays this playlist; otherwise they just move this playlist's
		// index and redraw the list.
		if(view == null)
			return;

		int id = view.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_LOCAL;
				Intent audioIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				// Plays from the playlist's current index, or 0 when there is no playlist.
				audioIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LOCAL);
				startService(audioIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop) {
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev) {
			if(isPlayingPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if(playlist != null) {
				// No playback starts here; only the highlighted row changes.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next) {
			if(isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if(playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the mode currentShuffleMode reports.
			if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat) {
			// the next repeat mode is chosen from the playlist's current mode
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
			switch(repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	//----------------------
	// Context Menu Handling
	//----------------------

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; -1 and unknown groups go to the base class, and every
		// handled group returns true.
		int position = menuItem.getItemId();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Stores the item and shows the progress dialog, whose onPrepareDialog starts the
				// fetch.
				case CONTEXT_MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							trackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_SET_RINGTONE: {
					if (canSetRingtone) {
						// Write-settings permission is asked for first; storage permission is then
						// handled inside requestRingtone.
						if (canWriteSettings())
							requestRingtone(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
						else requestWriteSettings(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
					}
					break;
				}

				case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
					if (canSetNotification) {
						if (canWriteSettings())
							requestRingtone(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position);
						else requestWriteSettings(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position);
					}
					break;
				}

				case CONTEXT_MENU_GROUP_SET_ALARM: {
					if (canSetAlarm) {
						if (canWriteSettings())
							requestRingtone(CONTEXT_MENU_GROUP_SET_ALARM, position);
						else requestWriteSettings(CONTEXT_MENU_GROUP_SET_ALARM, position);
					}
					break;
				}

				case CONTEXT_MENU_GROUP_SHARE: {
					Intent intent = null;
					if(canShare) {
						if(playlist != null) {
							AudioItem item = playlist.getItem(position);
							if(item != null) {
								// An empty share text falls back to the station name.
								String txt = getListeningToText(item);
								if(txt.length() == 0)
								txt = getString(R.string.listening_to,
									StationNames.getName(this, stationId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,txt);
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
						if(intent != null)
							startActivity(intent);
					}
					break;
				}

				// Builds a play intent and a playlist load intent, wraps each in an immutable
				// PendingIntent, and gives the play one to the cache service to fire once the
				// download completes.
				case CONTEXT_MENU_GROUP_CACHE_AND_PLAY: {
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// request a new intent id
							int requestId = IdGenerator.next();
							// The local shadows the field but holds the same reference.
							Playlist playlist = this.playlist;
							String trackTitle = item.title;
							// create the audio service play intent
							Intent playIntent = new Intent(ACTION_AUDIO_PLAY,
								null, this, AudioService.class);
							// Different request ids keep each PendingIntent separate, since
							// PendingIntents with equal intents and request codes are treated as
							// one and extras are not compared.
							playIntent.putExtra(EXTRA_TRACK_INDEX, position);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_LOCAL);
							if(playlist != null)
								playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// add the playlist manager action prefix.
							playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
								Radio97588_PlaylistManager.getActionPrefix());
							// if the track title is available, add it to the play intent
							if(trackTitle != null && !trackTitle.isEmpty())
								playIntent.putExtra(EXTRA_TITLE, trackTitle);
							// create the playlist manager load intent.
							Intent loadIntent = Radio97588_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
							// wrap the load intent into a pending intent.
							playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							// wrap the play intent into a pending intent
							PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
							// A bound cache service is called directly; otherwise
							// AudioCacheService is started with the download and auto-play extras.
							if(playPendingIntent != null) {
								// if the audio cache service is available.
								if(cacheService != null) {
									// download the requested item and play it when done.
									cacheService.downloadItem(item.uri, false, true, playPendingIntent);
								}
								else {
									// create an intent to handle the download with auto play
									Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, item.uri);
									intent.putExtra(EXTRA_AUTOPLAY, true);
									intent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				// Downloads without playing, through the bound cache service or a started one.
				case CONTEXT_MENU_GROUP_CACHE: {
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if(cacheService == null) {
								Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, item.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
							else cacheService.requestDownload(item.uri);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_CANCEL: {
					// Cancelling needs a bound cache service; without one nothing happens.
					if(playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null)
							cacheService.cancelDownload(item.uri);
					}
					break;
				}

				// Deletes the cached copy, through the bound service or a started one.
				case CONTEXT_MENU_GROUP_DELETE: {
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							if(cacheService == null) {
								Intent intent = new Intent(ACTION_CACHE_DELETE,
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, item.uri);
								startService(intent);
							}
							else cacheService.deleteItem(item.uri);
						}
					}
					break;
				}

				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_RESUME: {
					playTrack(position);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and stop act only when the service holds this playlist and the row is its
				// current track.
				case CONTEXT_MENU_GROUP_PAUSE: {
					boolean samePlaylist = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = PLAYER_TYPE_LOCAL;
						audioService.setAutoPlay(false);
						Intent audioIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(audioIntent);
					}
					break;
				}

				case CONTEXT_MENU_GROUP_STOP: {
					boolean samePlaylist = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = PLAYER_TYPE_LOCAL;
						audioService.setAutoPlay(false);
						Intent audioIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(audioIntent);
					}
					break;
				}

				// For the current track of the playlist the service holds, playback is reset and
				// its cache progress set to 0; for another row only the cache progress is reset.
				// The list is redrawn when either happened.
				case CONTEXT_MENU_GROUP_RETURN_TO_START: {
					if(audioService != null && playlist != null) {
						boolean updateUi = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = PLAYER_TYPE_LOCAL;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if(cacheService != null)
								cacheService.setItemProgress(playlist.getUri(position), 0);
							updateUi = true;
						}
						else if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							updateUi = true;
						}

						if(updateUi) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * After the write-settings screen, resumes a pending sound request if permission is now
	 * granted, which may go on to ask for storage permission; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if(canWriteSettings()) {
					if(pendingType != -1 && pendingItemId != -1)
						requestRingtone(pendingType, pendingItemId);
				}
				else {
					pendingType = -1;
					pendingItemId = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On return from the background, an expandable playlist is expanded again if the manager
	 * reports EXPANDED, or reloaded with a day's maximum age if it reports SAVED.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
	    // check the status of the playlist manager
	    if(playlistExpandable) {
		    AdManager.refresh();
		    PlaylistStatus status = Radio97588_PlaylistManager.getStatus(this);
		    if(status == PlaylistStatus.EXPANDED)
			    expandPlaylist();
		    else if(status == PlaylistStatus.SAVED)
			    // attempt to load from the cache file.
			    loadPlaylist(MS_PER_DAY);
	    }
    }

	//endregion

	//region services

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; the reference can be null, which is why
			// audioService is checked below.
			ServiceBinder playerBinder = (ServiceBinder)binder;
			audioService = (AudioService)playerBinder.serviceRef.get();

			serviceBound = true;

			isTimeTextEnabled();
			updateNowPlayingUi();

			if(audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkTimer != null)
					blinkTimer.stop();
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with this one.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						// After this the activity and the service share one Playlist instance, so
						// index and mode changes made through either one are seen by both.
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_LOCAL;
						audioService.setAutoPlay(isAudioCacheEnabled());
						isAudioCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_LOCAL;
					audioService.setAutoPlay(isAudioCacheEnabled());
				}
				isAudioCacheEnabled();

				// Second place where a pending auto-play is consumed. Whichever of refreshList and
				// this callback first has both a playlist and a service starts it, and both reset
				// the flags. As in refreshList, a track is started only when the service is stopped,
				// or paused on another playlist.
				boolean canStart = audioService.isStopped()
					|| audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// Uses the same start rule as refreshList; both auto-play flags are cleared once
				// either request is handled.
				if(Radio97588.this.autoPlayTrack >= 0) {
					if(canStart)
						playTrack(Radio97588.this.autoPlayTrack);
					Radio97588.this.autoPlayTrack = -1;
					Radio97588.this.autoPlayOnStart = false;
				}
				else if(Radio97588.this.autoPlayOnStart) {
					if(canStart)
						playTrack(0);
					Radio97588.this.autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Track index to start automatically, or -1 for none; set from the launch intent on a fresh
	 * create.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Sets the active cache file and merges in the old per-activity cache file once the
			// cache service is bound.
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;

			cacheService.setActiveCache(AUDIO_CACHE_CURRENT_FILE_NAME);
			cacheService.mergeAndDeleteCache(AUDIO_CACHE_FILE_NAME);
			isAudioCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheApi = null;
			isAudioCacheEnabled();
		}
	};

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle audioCacheApi;

	/**
	 * Updates the controls from audio service broadcasts, ignoring all of them unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingPlaylist())
				return;

			if(BROADCAST_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch(AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing and Playing show the pause button and start blinking the time;
					// Preparing also resets the time to "0:00".
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						isSeekBarEnabled();
						isTimeTextEnabled();
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if(blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
							blinkTimer.stop();
						break;

					// Stopped resets the position, shows the play button, blinks the time and
					// clears the title unless it already shows the no_track text.
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTimer != null && timeCurrentView != null) {
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Each state change redraws the rows so their play state matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if(BROADCAST_POSITION_CHANGED.equals(action)) {
				// Uses the position from the broadcast, or 0 when it has none.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					isTimeTextEnabled();
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if(BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty text becomes the no_track string; while stopped, any other text is
				// blanked unless the title already shows no_track.
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if(audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if(!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Overwritten in each onStart from the stored podcast preferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * statusText is stored even when no title view exists, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!BROADCAST_RINGTONE_SET.equals(action))
				BROADCAST_RINGTONE_ERROR.equals(action);
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces this one,
	 * NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Evaluated against the old playlist, before the field is replaced below.
				boolean updateAudioService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = storedRepeatMode();
				// Read before the field changes, so with no stored mode the shuffle falls back to
				// the old playlist's mode.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist playlist = Radio97588_PlaylistManager.getCurrentPlaylist();

				if(playlist != null) {
					// The stored repeat mode is applied on every load, while shuffle keeps the
					// mode already in effect.
					Radio97588.this.playlist = playlist;
					// Repeat mode is set to the stored mode on every load, while shuffle keeps the
					// mode currently in effect.
					Radio97588.this.playlist.repeatMode = repeatMode;
					Radio97588.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio97588.this.playlist);

					refreshList();
					// The loaded playlist is written back to the saved file right away.
					savePlaylist();

					if(updateAudioService) {
						audioService.setPlaylist(Radio97588.this.playlist);
						audioService.playerType = PLAYER_TYPE_LOCAL;
					}
					isSeekBarEnabled();
					isTimeTextEnabled();
					updateNowPlayingUi();

					if(audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null)
							blinkTimer.stop();
					}
					isAudioCacheEnabled();
				}
			}
			else if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// start the playlist manager to expand the playlist.
				expandPlaylist();
			}
			else if(BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same steps as the LOADED branch except that the playlist is not saved here,
				// since the expansion request asked the manager to save it.
				boolean updateAudioService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = storedRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist playlist = Radio97588_PlaylistManager.getCurrentPlaylist();

				if(playlist != null) {
					Radio97588.this.playlist = playlist;
					Radio97588.this.playlist.repeatMode = repeatMode;
					Radio97588.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio97588.this.playlist);

					refreshList();

					if(updateAudioService) {
						audioService.setPlaylist(Radio97588.this.playlist);
						audioService.playerType = PLAYER_TYPE_LOCAL;
					}
					isAudioCacheEnabled();
				}
				// Runs even when the manager had no playlist, so the animation always ends on this
				// broadcast.
				stopRefreshAnimation();
			}
			else if(!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if(status != null) {
					// The status text is turned back into a PlaylistStatus; only ERROR_EXPANDING
					// causes an action.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAudioCacheEnabled();
		}
	}

	/**
	 * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	//endregion
}
