package com.galravik.unitedkingdomradio;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as both item-click and context-menu
 * listener for PlaylistAdapter; refreshList passes this activity in all three listener slots when
 * it creates the adapter.
 */
public class Radio97576 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The same file name goes into the load, expand and save intents, so all three playlist
     * manager actions work on one stored playlist.
     */
    private static final String DOWNLOAD_FILENAME = "Radio97576_playlist.json";
    /**
     * When the cache service connects, DEFAULT_CACHE_FILENAME is made the active cache and then
     * this per-activity cache file is merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "Radio97576_cache.dat";
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Assigned as the builder path both in expandPlaylist and in the direct resource build in
     * onCreate, so either way the result carries the same path.
     */
    private static final String PLAYLIST_CACHE_KEY = "Radio97576/radio_playlist_468639_504518_97576";
    
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a key changed in one place
     * and not the other silently drops that piece of state after recreation.
     */
    private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";
    
    private static final String TRACKINFO_SCROLL_POSITION = "TrackInfoScrollY";
    
    private static final String TRACKINFO_GETTING_TRACK = "GettingTrackInfo";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    private static final String TITLE_STATUS_TEXT = "StatusText";
    
    /**
     * These keys live in the activity's own getPreferences file, separate from the shared
     * preferences file that getPrefs returns for shuffle and repeat modes.
     */
    private static final String LAST_SELECTED_ITEM_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    
    /**
     * The three request codes also select the ringtone type: 1 maps to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM in both setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST = 1;
    private static final int WRITE_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int RING_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry a
     * ringtone request that was waiting for that permission.
     */
    private static final int SYSTEM_SETTINGS_REQUEST = 50;
    
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACKINFO_DIALOG = 2;
    private static final int DOWNLOAD_DIALOG = 3;
    
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed to the playlist manager as the maximum
     * age of a stored playlist.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    
    // Audio service broadcasts and extras
    private static final String ACTION_STATE_CHANGED = "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED";
    /**
     * onStart builds the audio receiver's filter from these strings, so AudioServiceReceiver only
     * hears broadcasts with one of these exact actions.
     */
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.galravik.unitedkingdomradio.broadcast.ERROR";
    /**
     * ACTION_AUDIO_START is the action used when binding in onStart; ACTION_AUDIO_PLAY goes into
     * the pending intent that plays a track once a download finishes.
     */
    private static final String ACTION_AUDIO_START = "com.galravik.unitedkingdomradio.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.galravik.unitedkingdomradio.audio.action.PLAY";
    private static final String EXTRA_STATE = "com.galravik.unitedkingdomradio.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.galravik.unitedkingdomradio.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.galravik.unitedkingdomradio.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_POSITION = "com.galravik.unitedkingdomradio.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.unitedkingdomradio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.galravik.unitedkingdomradio.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT";
    
    // Audio cache actions and extras
    private static final String ACTION_CACHE_DOWNLOAD = "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD";
    /**
     * Used when the cache service is not bound: the request is sent by starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private static final String ACTION_CACHE_DELETE = "com.galravik.unitedkingdomradio.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.galravik.unitedkingdomradio.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.galravik.unitedkingdomradio.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT";
    
    // Ringtone service
    private static final String RINGTONE_SET = "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET";
    /**
     * onStart registers SetRingtoneReceiver for these two actions.
     */
    private static final String RINGTONE_ERROR = "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR";
    
    // Playlist manager actions, broadcasts and extras
    private static final String PLAYLIST_ACTION_LOAD = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.action.LOAD";
    /**
     * Load, expand and save are started as service intents; the five broadcasts below are the
     * results PlaylistManagerReceiver listens for.
     */
    private static final String PLAYLIST_ACTION_EXPAND = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.galravik.unitedkingdomradio.Radio97576.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS";
    
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * True when the track resource arrays need expanding; it chooses loading versus direct
	 * building in onCreate, gates the save in onStop and the reload in onRestart, and survives
	 * recreation through the bundle.
	 */
	private boolean playlistExpandable;
    
	/**
	 * Null until onServiceConnected and again after onDestroy; nearly every use checks for null
	 * first.
	 */
	private AudioService audioService;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Autoplay requests from the launching intent; whichever of onServiceConnected or refreshList
	 * first runs with both a playlist and a service consumes and clears them.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	
	/**
	 * bindRequested is set when bindService is called and audioBound when the connection arrives;
	 * onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist needs
	 * loading or expanding.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * A spinner requested before the options menu exists is remembered here and applied in
	 * onCreateOptionsMenu.
	 */
	private boolean progressPending;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	private Playlist playlist;
	
	private CacheHandle pendingCacheRequest;
	
	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask cacheSyncTask;
    
	/**
	 * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultId, and share text
	 * uses it to look up the station name.
	 */
	int accentColor = -1;
	
	// Now playing
	private String statusText;
	private SeekBar seekBar;
	private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	
	// Context menu
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * With these starting values the item context menu offers only track info and share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
    
    /**
     * Returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * On connection, takes the service, syncs the now-playing UI, then either adopts the service's
     * copy of this playlist or gives the service this one, and finally consumes any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            
            // Runs before the playlist is adopted; it only changes anything when the service
            // already plays a playlist that isSamePlaylist matches.
            syncPlayerUi();
            
            // The Paused branch of AudioServiceReceiver runs only on a state broadcast, so a pause
            // that is already in effect at connection time starts the blinking here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            
            // When the service holds a non-empty playlist that matches, the activity switches to
            // the service's instance so both share one current index and state, and the adapter is
            // pointed at it too.
            if (playlist != null && audioService != null) {
            // Get the service's playlist.  If it is the same as the activity's playlist,
            // adopt the service's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 3 is set on the service every time this activity hands it a
                        // playlist, and is also sent as EXTRA_PLAYER_TYPE.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Audio service is stopped or reset, set to activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                
                // Autoplay is consumed here at most once. An explicit track wins over track 0, and
                // both flags are cleared so refreshList does not start it again. As there, it only
                // starts when the service is stopped, or is paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on another playlist gives true and autoplay replaces it;
                // paused on this playlist gives false, so the paused track is left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && samePlaylist == false);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        
        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    /**
     * Receives the cache service from the binder and sets up its cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	// Called when the connection with the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// Because we have bound to an explicit
	    	// service that is running in our own process, we can
	    	// cast its IBinder to a concrete class and directly access it.
	    	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	
	    	cacheBound = true;
            
            audioCacheService.setActiveCache(DEFAULT_CACHE_FILENAME);
            audioCacheService.mergeAndDeleteCache(Radio97576.CACHE_FILENAME);
	    }
	
	    // Called when the connection with the service disconnects unexpectedly
	    public void onServiceDisconnected(ComponentName className) {
	    	// Dropping the pending request on disconnect stops a later reconnect from acting on a
	    	// stale request.
	    	cacheBound = false;
	    	pendingCacheRequest = null;
	    }
	};

    // Blinks the time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(
            // Toggles time display visibility on each tick
            new Runnable() {
                @Override
                public void run() {
                    if (timeView != null) {
                        timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );
    
    /**
     * Declared after blinkController, but the runnable only reads it when it runs, so the order of
     * field initialisation has no effect.
     */
    private boolean timeVisible = false;
    
    // General handler for this activity
    private final Handler handler = new Handler();

    /**
     * Updates the now-playing bar from audio service broadcasts and ignores all of them while the
     * service's playlist is not this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
			if (ACTION_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				
				// Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast
				// must carry a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing: shows the title, resets the seek bar and the time to 0:00, and shows
				// the pause button (updatePlayPauseButtons still forces play when another playlist
				// is active).
				case Preparing:
					if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
					}

                    updatePlayPauseButtons(true);

                    stopBlinking();
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
					
                    setTimeText("0:00");
					
					break;
					
				case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00");
			        
			        updatePlayPauseButtons(false);

                    stopBlinking();
					
					// Clear the title unless it already shows the no-track text
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					    setTitleText("");
					}
					break;
					
				case Playing:
					// syncPlayerUi also restarts the once-a-second progress runnable.
					syncPlayerUi();

                    updatePlayPauseButtons(true);

                    stopBlinking();
					break;
				
				case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkController != null) {
                        blinkController.start();
                    }

					break;
					
				default:
					break;
				}
				
				// Trigger adapter to update decorations
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (ACTION_POSITION_CHANGED.equals(action)) {
				// Both branches update the time text; only the first moves the seek bar, since it
				// may be null after onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no-track string; while the service is stopped, new text
                // is blanked unless the status already shows no-track, matching the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
			}
			else if (ACTION_TRACK_CHANGED.equals(action)) {
				;
			}
			else if (ACTION_ERROR.equals(action)) {
				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (error != null) {
				    setTitleText(error);
				}
			}
		}
	}
    
    // Perform syncing with audio cache
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio97576 owner;
        
        @SuppressWarnings("boxing")
        @Override
        protected final Object doInBackground(Object... params) {
            boolean needRefresh = false;
            
            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean allowCache = NetworkState.isCachingAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared against every row.
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, limit = owner.playlist.size(); i < limit; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Cached rows follow two rules: a completed item whose file is gone,
                            // or for which caching is disallowed, loses its completed mark; a
                            // downloaded but uncompleted item becomes completed if its file
                            // exists, or falls back to NONE.
                            if (owner.audioCacheService.isItemAvailable(uri)) {
                                // This file is in the download cache
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    // Downloaded and completed, check that file exists if caching is allowed
                                    boolean validCacheFile = allowCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (!validCacheFile) {
                                        owner.audioCacheService.setItemCompleted(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not completed, check that file exists if caching is allowed
                                    boolean validCacheFile = allowCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (validCacheFile) {
                                        owner.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are asked for again only when downloading is
                                // allowed and the item is a downloadable non-live file.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (isPlayingThisPlaylist == false || isCurrentItem == false) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }

                            }

                            // Runs for the current item whether or not it is cached: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int i = 0, limit = owner.playlist.size(); i < limit; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isItemAvailable(uri)) {
                                // This file is in the download cache
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    // Downloaded and completed, check that file exists if caching is allowed
                                    boolean validCacheFile = allowCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (!validCacheFile) {
                                        owner.audioCacheService.setItemCompleted(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not completed, check that file exists if caching is allowed
                                    boolean validCacheFile = allowCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (validCacheFile) {
                                        owner.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            
            return needRefresh;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @SuppressWarnings("boxing")
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            
            if (isCancelled() == false) {
                if (needRefresh) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    // Manage broadcasts from the PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field changes, so it compares the service with the
                // old playlist; a service without a playlist counts as a match.
                boolean samePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap because getPlaylistMode falls back to the current
                // playlist's mode when nothing is stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
				// Static slot shared with expandPlaylist and savePlaylist, which also write to it.
				Playlist newPlaylist = Radio97576_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshList();

	                // After a load the playlist is written straight back through the manager,
	                // which also puts it into that static slot.
	                savePlaylist();
                    
                    if (samePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    syncPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
				}
			}
			else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // Load failed, try expanding
				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED.equals(action)) {
                // Expansion complete
                boolean samePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist newPlaylist = Radio97576_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    
                    if (samePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}
				
				hideRefreshAction();
			}
			else if (PLAYLIST_SAVED.equals(action)) {
				;
			}
			else if (PLAYLIST_ERROR.equals(action)) {
				String statusString = intent.getStringExtra(EXTRA_STATUS);
				if (statusString != null) {
					// Only ERROR_EXPANDING takes the spinner down; an unknown status name would
					// throw from valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    // Carry the service's current track and playback state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in the playlist field. When the service holds
        // some other playlist, newPlaylist takes over its current track only if it is the same
        // playlist; a different one is not handed over at all.
        if (audioService != null && newPlaylist != null) {
            Playlist outputPlaylist = audioService.getPlaylist();
            if (outputPlaylist != null) {
                Playlist.checkState();
                if (outputPlaylist.equals((Object)playlist) == false) {
                    if (outputPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item is still the
                    // service's current item; otherwise the item is looked up in newPlaylist,
                    // first as an item and then by URI. Example: index 4 no longer matches,
                    // indexOf gives -1, indexOfUri gives 6, so newPlaylist moves to 6.
                    int currentIndex = outputPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || AudioItem.areSame(outputPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 fails isValidIndex, and newPlaylist keeps whatever index it
                    // had.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            
            // Also reached when the service had no playlist, so newPlaylist becomes its first one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * A stored PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
	 * SEQUENTIAL. A stored name that no longer matches an enum constant would throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // Neither playlist nor service exists
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
	}

	/**
	 * Unlike shuffle, there is no fallback to the playlist or service: nothing stored means OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Sets the mode on the activity's playlist and the service's playlist (which may be the same
	 * object), stores it for getPlaylistMode, and shows modeText if given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeText) {
        
	    if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        
        Playlist servicePlaylist = null;
	    if (audioService != null) {
	        servicePlaylist = audioService.getPlaylist();
	    }
	    if (servicePlaylist != null) {
	        servicePlaylist.shuffleMode = shuffleMode;
	    }
	    
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("PLAYLIST_MODE", shuffleMode.name());
	            editor.commit();
	        }
	    }
	    
	    // If a message was provided, show it
	    if (modeText != null && modeText.length() > 0) {
	        showToast(modeText);
	    }
	    
	}
	
	/**
	 * The service gets the repeat mode through its own setter, and the activity playlist field is
	 * set directly; the stored name is what getRepeatMode returns later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText) {
	    
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
	    if (playlist != null) {
	        playlist.repeatMode = repeatMode;
	    }
        
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("REPEAT_MODE", repeatMode.name());
	            editor.commit();
	        }
	    }
	    
        // If a message was provided, show it
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
	}
	
	/**
	 * Example: name "Song", artist "A", year "1999" gives "Song (A, 1999)"; with only album "B" it
	 * gives "Song (B)". Web streams add a space and the URI. Without a name the URI alone is used.
	 * A non-empty text is then wrapped in listening_to; without name or URI the result is empty.
	 */
	private String describeTrack(AudioItem item) {

		String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.year;
            	
            	boolean isArtist = artist != null && artist.length() > 0;
            	boolean isAlbum = album != null && album.length() > 0;
            	boolean isYear = year != null && year.length() > 0;
            	
            	// With only a year the result is "Song (1999)"; with album and year it is "Song
            	// (B, 1999)".
            	if (isArtist || isAlbum || isYear ) {
            		title = title + " (";
            		if (isArtist) {
            			title = title + artist;
	                	if (isAlbum) {
	                		title = title + ", " + album;
	                	}
	                	if (isYear) {
	                		title = title + ", " + year;
	                	}
            		}
            		else {
	                	if (isAlbum) {
	                		title = title + album;
	                		if (isYear) {
	                			title = title + ", " + year;
	                		}
	                	}
	                	else if (isYear) {
	                		title = title + year;
	                	}
            		}
                	title = title + ")";
            	}
            	
            	if (item.hasShareableUri()) {
            		if (title.length() > 0) {
            			title = title + " ";
            		}
            		title = title + item.uri;
            	}
            	trackText = title;
            }
            else {
            	String uri = item.uri;
            	if (uri != null && uri.length() > 0) {
            		trackText = item.uri;
            	}
            }
        }
        
        // The assembled text becomes the argument of the listening_to format string; an empty
        // result lets callers substitute the station name.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}
	
	/**
	 * Below API 23 (M) there is no runtime write-settings permission, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	    // One listener serves both buttons and tells them apart by the which argument.
	    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Records the pending request, then asks the user to open the system write-settings screen;
	 * the result returns through onActivityResult, and declining or cancelling clears the pending
	 * state.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
	    
	    pendingRequestCode = requestCode;
	    pendingRingtoneType = position;
	    
	    String message = getString(R.string.write_settings_permission_request);
	    
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        			// The package: URI opens the settings page for this app's package instead of
        			// the general list.
        			intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
        			startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST);
                	break;
                   
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                    
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        };
        
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        
        showConfirmDialog(message, positiveListener, cancelListener);
	}
	
    /**
     * Pending state is stored first because the rationale dialog and the permission callback both
     * read it later. With storage permission already granted, the track is set right away and the
     * pending state cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
		
	    pendingRequestCode = requestCode;
	    pendingRingtoneType = position;
	    
    	if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		// Check if rationale should be displayed
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			
    		    String message = getString(R.string.file_save_permission_request);
    		    
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingRequestCode, so onRequestPermissionsResult
                            // gets the same code and picks the matching ringtone type.
                            ActivityCompat.requestPermissions(Radio97576.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                           
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                            
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                };
                
                
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                
                showConfirmDialog(message, positiveListener, cancelListener);
    		}
    		else {
    			// No explanation needed, just request
    			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    		}
    	}
    	else {
    		switch (requestCode) {
    		case WRITE_STORAGE_PERMISSION_REQUEST:
    	    	setRingtone(position, RingtoneManager.TYPE_RINGTONE);
    			break;
    		
    		case WRITE_NOTIFICATION_PERMISSION_REQUEST:
    	    	setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    			break;

    		case RING_PERMISSION_REQUEST:
    	    	setRingtone(position, RingtoneManager.TYPE_ALARM);
    			break;
    		}
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
    	}
	}
    
    
    /**
     * Reports phone hardware unless the phone type is NONE; with no TelephonyManager it also
     * reports true, and unknown types fall into default and count as present.
     */
    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            // No telephony manager to ask, assume phone hardware is present
            result = true;
        }
        else {
            switch (tm.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                // You can use the phone hardware
                result = true;
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
            case TelephonyManager.PHONE_TYPE_SIP:
            default:
                // You can use the phone hardware.
                result = true;
                break;
                
            case TelephonyManager.PHONE_TYPE_NONE:
                // There is no phone hardware
                result = false;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is a different state and returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        // Get external storage state
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    
    /**
     * Gives the display name used in error toasts; any type other than the three RingtoneManager
     * constants throws.
     */
    private String ringtoneTypeName(int type)
    {
        String result = "";
        
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return result;
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid position, not a live stream,
     * and for the ringtone type only, telephony. It then hands the item, the playlist folder and
     * the type to SetRingtoneService, whose result broadcasts the receiver below takes no action
     * on.
     */
    private void setRingtone(int position, int type)
    {
    	// Get external storage state
    	if ( isExternalStorageMounted() ) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {

                    // Ringtones cannot be set from live streams
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // Ringtones can't be set on a device without telephony
                    if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET.equals(action)) {
				;
			}
			else if (RINGTONE_ERROR.equals(action)) {
				;
			}
		}
    }
    
	/**
	 * Asks the playlist manager to load the stored playlist no older than expiration ms. onCreate
	 * passes 0 when a track info dialog was showing or pending before recreation, and one day
	 * otherwise; onRestart passes one day.
	 */
	private void loadPlaylist(long expiration) {
        Intent serviceIntent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Radio97576_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, DOWNLOAD_FILENAME);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, expiration);
        startService(serviceIntent);
	}
	
    /**
     * Puts an empty playlist shell (path, modes, owner, no tracks) into the manager's static slot,
     * then asks the manager to expand it from the four resource arrays and save afterwards. The
     * result arrives as PLAYLIST_EXPANDED or PLAYLIST_ERROR.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Radio97576_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_CACHE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat is built as OFF; the receiver replaces it with the stored repeat mode when the
        // expanded playlist arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        
        Radio97576_PlaylistManager.setCurrentPlaylist(builder.build());
        
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97576_track_files);
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97576_track_titles);
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97576_track_descriptions);
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97576_track_types);
        serviceIntent.putExtra(EXTRA_FILENAME, DOWNLOAD_FILENAME);
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        
        showRefreshAction();
    }
    
    /**
     * Shuffle and repeat modes live in this named file, apart from the list position kept in the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist()
    {
        // Means the service holds a playlist matching this one, whatever its playback state; false
        // when either side is null.
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }
    
    private boolean cacheFileExists(String fileName)
    {
        // Requires a bound cache service and a non-empty name; the path comes from the cache
        // service.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    
	/**
	 * Creates the adapter once, with this activity as all three listeners, and afterwards only
	 * swaps its playlist. It then restores the scroll position and consumes pending autoplay under
	 * the same rules as onServiceConnected.
	 */
	private void refreshList()
	{
	    if (recyclerView == null) {
	        return;
	    }
	    
	    if (recyclerView.getAdapter() == null) {
	        // Create a new adapter
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97576));
	    }
	    else {
	        // Tell existing adapter to reload using new playlist
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	            adapter.setPlaylist(playlist);
	        }
	    }
	    
	    restoreListPosition();
		
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service stopped plays track 2; with the
                // service paused on this playlist nothing plays, but both flags are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
	}
	
	/**
	 * Without a menu item yet, the spinner is deferred through progressPending and applied when
	 * the options menu is created.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Sets the time view back to VISIBLE so a blink stopped halfway never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && timeView != null) {
			blinkController.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemClick(int position)
	{
        // RecyclerView.NO_POSITION is -1, so clicks on rows without a position are ignored.
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        
        analyticsEventName();
        getActivityTitleForAnalytics();
	}
    
    /**
     * Group ids 1 to 4 and 6 map to the cases in onContextItemSelected, and each item id is the
     * row position, which those cases read back as an index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6 /* Group */, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry also needs phone hardware; notification and alarm entries do not.
            if (hasTelephony()) {
                menu.add(1 /* Group */, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2 /* Group */, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3 /* Group */, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4 /* Group */, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    // Receives shoutcast information for a live stream
    class StreamInfoCallback implements StreamInfoTask.ResolveListener {
    	
    	Radio97576 activity;
    	AudioItem item;
    	
    	StreamInfoCallback(Radio97576 activity, AudioItem item) {
    		
    		this.activity = activity;
    		this.item = item;
    	}

		@Override
		public void onResolved(TrackInfo2 info) {
			onShoutcastInfo(info);
		}

		/** No result: the request failed (-1) or the answer is not a status page (-3). */
		@Override
		public void onError(String url, int code) {
			onShoutcastInfo(null);
		}

		private void onShoutcastInfo(TrackInfo2 info) {
			if (info != null) {
				activity.lastBadHtml = null;
			}
			else {
				activity.lastBadHtml = item.uri;
			}
			
			activity.showTrackInfo(item, info);
		}
    }
    
    // Receives file metadata for an asset or remote file
    class TrackInfoCallback implements com.galravik.unitedkingdomradio.TrackInfoCallback {
    	
    	Radio97576 activity;
    	AudioItem item;
    	
    	TrackInfoCallback(Radio97576 activity, AudioItem item) {
    		
    		this.activity = activity;
    		this.item = item;
    	}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			// Cleared right away so that a bundle saved before the posted runnable runs no longer
			// holds a pending request.
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			
			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					
					@Override
					public void run() {
						activity.removeDialog(DOWNLOAD_DIALOG);
						
						activity.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
						activity.trackInfoAlbum = info != null ? info.album : "";
						activity.trackInfoArtist = info != null ? info.artist : "";
						activity.trackInfoYear = info != null ? info.year : "";
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
						activity.trackInfoScrollY = 0;
						
						activity.showingTrackInfo = true;
						activity.showDialog(TRACKINFO_DIALOG);
					}
				});
			}
		}
    }
    
    /**
     * Closes the progress dialog when it was shown with no pending track, for example after
     * recreation with nothing in flight.
     */
    class NoTrackRunnable implements Runnable
    {
    	Radio97576 activity;
    	NoTrackRunnable(Radio97576 activity) {
    		this.activity = activity;
    	}
		
		@Override
		public void run() {
			activity.removeDialog(DOWNLOAD_DIALOG);
		}
    }
    
    /**
     * Shows a title-only dialog when an asset could not be opened; unlike the other paths the
     * description is cleared too.
     */
    class AssetErrorRunnable implements Runnable
    {
        Radio97576 activity;
        AudioItem item;
        AssetErrorRunnable(Radio97576 activity, AudioItem item) {
            this.activity= activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(DOWNLOAD_DIALOG);

            activity.trackInfoTitle = (item.title);
            activity.trackInfoShoutcast = "";
            
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoDescription = "";
            activity.trackInfoScrollY = 0;
            
            activity.showingTrackInfo = true;
            activity.showDialog(TRACKINFO_DIALOG);
        }
    }
    
    /**
     * A result that is the TrackInfo2.empty() instance counts as no information, leaving the name
     * as the whole title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Cleared at call time for the same reason as in TrackInfoCallback: a later save must not
        // restart the request.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                	removeDialog(DOWNLOAD_DIALOG);
                	
                    // Compared by identity, so only the shared empty() instance counts as no
                    // information.
                    if (info != null && info != TrackInfo2.empty()) {
                        String eoln = System.getProperty("line.separator");
                        // Example: name "Station" and song title "X" give "Station", a blank line,
                        // then "X".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eoln + eoln + info.getSongTitle() : item.title;
                        // A status of 0 reads as offline and anything else as online, followed by
                        // the listener counts and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eoln +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eoln +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eoln +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = (item.title);
                        trackInfoShoutcast = "";
                    }
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Content of the track info dialog: written by the callbacks, read by onPrepareDialog, and
     * carried through the bundle so a recreated activity reopens the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Set when the info dialog is shown and cleared by OK or cancel; onPrepareDialog fills the
     * views only while it is true.
     */
    boolean showingTrackInfo;
    
    /**
     * URI of the last stream that returned no information; volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Non-null while an info request is in flight; saved in the bundle, where onCreate treats it
     * as a dialog that was showing.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    
    private View trackInfoView;
    
    private boolean isNewHtml(String html) {
        // Example: lastBadHtml "x" with uri "x" gives false, and the dialog shows the plain item
        // without a new request; a null uri also gives false.
        return html != null && html.equals(lastBadHtml) == false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen closes, the stored request is retried only if the
		// permission is now granted and both pending values are set; the retry still goes through
		// the storage permission check.
		if (requestCode == SYSTEM_SETTINGS_REQUEST) {
			// Request to set system settings completed, check for success
			if (canWriteSettings()) {
				// System settings can be changed, retry the pending request
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
		    	pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
    	// Normal behavior
		super.onBackPressed();
	}

	/**
	 * Play hands the service the activity playlist and starts it at the current index (0 without a
	 * playlist). Previous and next drive the service only when it plays this playlist; otherwise
	 * they just move the local selection and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Start or resume playback
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev ) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Set previous item as active item
                        playlist.previous();
                        
                        // Trigger adapter to update decorations
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next ) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Set next item as active item
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        
                        // Trigger adapter to update decorations
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Change shuffle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Change repeat mode
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        
        // See which menu was invoked and handle event
        int id = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (id == -1) {
            // Invoke the superclass to handle item selected
            return super.onContextItemSelected(item);
        }
        
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:     // Set Ringtone
            // With write-settings access the storage permission flow starts now; without it the
            // user is sent to the settings screen first, and onActivityResult retries.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(WRITE_STORAGE_PERMISSION_REQUEST, id);
                }
                else {
                    // Request SYSTEM_WRITE permission from user
                    requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST, id);
                }
            }
            break;

        case 2:     // Set Notification Sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(WRITE_NOTIFICATION_PERMISSION_REQUEST, id);
                }
                else {
                    // Request SYSTEM_WRITE permission from user
                    requestWriteSettingsPermission(WRITE_NOTIFICATION_PERMISSION_REQUEST, id);
                }
            }
            break;

        case 3:     // Set Alarm Sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(RING_PERMISSION_REQUEST, id);
                }
                else {
                    // Request SYSTEM_WRITE permission from user
                    requestWriteSettingsPermission(RING_PERMISSION_REQUEST, id);
                }
            }
            break;

        case 4:     // Share
            if (shareEnabled) {
                intent = null;
                if (playlist != null) {
                    AudioItem itemObject = playlist.getItem(id);
                    if (itemObject != null) {
                        // An empty description, meaning no title and no URI, falls back to the
                        // station name chosen by accentColor.
                        String description = describeTrack(itemObject);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                        }
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
            
        case 6:     // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                	// Only records the item; showing DOWNLOAD_DIALOG triggers onPrepareDialog,
                	// which starts the info request for it.
                	pendingTrackItem = audioItem;

                    showDialog(DOWNLOAD_DIALOG);
                }
            }
        	break;
        	
        case 11:    // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Two separate IdGenerator.next() values keep the play and load
                    // PendingIntents apart. With flags 0, a PendingIntent matching an existing one
                    // in request code and intent is returned instead of a new one.
                    int requestCode = IdGenerator.next();
                    // The play intent carries the track index, playlist id, manager action prefix,
                    // optional title and a nested pending intent that reloads DOWNLOAD_FILENAME,
                    // so the service can restore the playlist before playing after the download.
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    
                    Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, id);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    }
                    playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio97576_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(EXTRA_TITLE, title);
                    }
                    Intent loadIntent = Radio97576_PlaylistManager.createLoadIntent(this, DOWNLOAD_FILENAME);
                    playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (autoPlayIntent != null) {
                        // A bound cache service is called directly; otherwise the same download
                        // and autoplay request goes out as a service intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            
        case 12:    // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Without a bound cache service the download is requested with autoplay off
                    // through an intent.
                    if (audioCacheService == null) {
                        intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                    else {
                        audioCacheService.requestDownload(audioItem.uri);
                    }
                }
            }
            break;
            
        case 13:    // Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
            
        case 14:
        case 15:    // Play
            playTrack(id);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
            
        case 16:    // Pause
            // Pause and stop act only when the clicked row is the current track of the playlist
            // the service is playing.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case 17:    // Stop
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case 18:    // Reset progress
            // For the service's current track, playback is reset and cached progress zeroed; for
            // any other row only cached progress is zeroed, which needs the cache service. The
            // list is redrawn only if something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            
        case 19:    // Delete download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                    }
                    else {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
            
        default:
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            return super.onContextItemSelected(item);
        }
        
        // Every handled group reports the item as consumed, even when its feature flag was off and
        // nothing happened.
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Radio97576_activity_title);
        
        // Attach any playback controls
        ViewStub playbackStub = (ViewStub)findViewById(R.id.music_controls);
        // Fills the controls stub with the radio layout; setInflatedId(NO_ID) keeps the id of the
        // inflated layout's root instead of replacing it.
        if (playbackStub != null) {
            playbackStub.setLayoutResource(R.layout.radio_controls);
            playbackStub.setInflatedId(View.NO_ID);
            View playbackControls = playbackStub.inflate();
            
            if (playbackControls == null) {
                playbackStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Only the initial -1 is replaced, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }
        
        // True when the info dialog was showing or its request was pending before recreation; it
        // then asks loadPlaylist for age 0 instead of one day.
        boolean showingBefore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO);
            showingBefore = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(TRACKINFO_GETTING_TRACK);
            if (pendingTrackItem != null) {
            	showingBefore = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_POSITION, 0);
            statusText = savedInstanceState.getString(TITLE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Autoplay requests are honoured only on a fresh start, not after recreation. Example:
            // a fresh launch with AutoPlayTrack 2 plays track 2 once service and playlist are
            // ready; a launch with fromNotification plays nothing unless it carries AutoPlayTrack.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && fromNotification == false;
        
        // When the manager is idle, an expandable playlist is loaded asynchronously and arrives
        // through PlaylistManagerReceiver, while a fixed one is built from the arrays right here.
        // When it is busy, this instance waits for its broadcasts and shows the spinner only for
        // an expansion.
        if (Radio97576_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Initialize the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97576_track_types, R.array.Radio97576_track_files);
            if (playlistExpandable) {
                // Need to load it
                needRefresh = true;
                loadPlaylist(showingBefore ? 0L : ONE_DAY_IN_MILLISECS );
            }
            else {
                // No files need to be expanded or downloaded, load the fixed resource directly
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio97576_track_files, R.array.Radio97576_track_titles, R.array.Radio97576_track_descriptions, R.array.Radio97576_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                
                refreshList();
            }
        }
        else {
            // Playlist is currently being loaded - show refresh if it's expanding
            if (savedInstanceState == null) {
                // No saved instance, if it's being loaded then set parameters based on fixed size and name
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97576_track_types, R.array.Radio97576_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio97576_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load an ad if there is one
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Track display rotation changes
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for the toolbar theme's default text color.
        int toolbarTheme = -1;
        applyToolbarTheme(toolbarTheme);
	}
	
	/**
	 * Create two dialogs for this activity:
	 * 1. Track info progress spinner
	 * 2. Show audio metadata
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id) {
        case DOWNLOAD_DIALOG:
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
    		// Cancelling the spinner cancels a running info task and forgets the pending item;
    		// removeDialog makes the next showDialog create a fresh dialog.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
				public void onCancel(DialogInterface dialog) {
    				// Handle cancel
    				if (trackInfoTask != null) {
    					trackInfoTask.cancel(true);
    					trackInfoTask = null;
    					pendingTrackItem = null;
                        removeDialog(DOWNLOAD_DIALOG);
    				}
				}
    		});
	        break;
	        
        case TRACKINFO_DIALOG:

            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
            // views; replaced each time this dialog is created.
            trackInfoView = LayoutInflater.from(this).inflate(
            		R.layout.audio_track_info,
            		null
            );
            
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Reset flag
                	showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Reset flag
                    showingTrackInfo = false;
                }
            }).create();
        	break;
    		
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Fix up share
        if (showShareAction) {
            // The share item is forced into the action bar with its own icon, or removed entirely
            // when showShareAction is off.
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                // Always show sharing option in the action bar
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only when the playlist can be refreshed; a spinner deferred by
        // showRefreshAction is attached here.
        if (needRefresh) {
            // Track the refresh menu for progress display
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            // No refresh needed, remove the refresh menu from the action bar
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Hook method called when an ad has been delay-loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Load an ad if there is one
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
    @Override
	public void onDestroy() {
		// Cancels any info request and the blink timer; unbinding and receiver removal already
		// happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		
		if (blinkController != null) {
			blinkController.stop();
		}
		
		audioService = null;

        super.onDestroy();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean processed = true;
	    switch (item.getItemId()) {

	    case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        break;

	    case R.id.refresh:
	        // Saving the scroll position first lets refreshList restore it once the expanded
	        // playlist arrives.
	        saveListPosition();
	        expandPlaylist();
	        analyticsEventName();
	        getActivityTitleForAnalytics();
	        break;

	    case R.id.repeat_mode_all:
            // Without a playlist the repeat items report unprocessed and fall through to the
            // superclass.
            if (playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                processed = false;
            }
	        break;

	    case R.id.repeat_mode_off:
            if (playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                processed = false;
            }
	        break;

	    case R.id.repeat_mode_single:
	        if (playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                processed = false;
            }
	        break;

	    case R.id.share:
	        {
	            String description = "";
	            // Share text prefers the service's current track: its now-playing text unless that
	            // is the no-track string, plus a shareable URI; otherwise the local current item
	            // through describeTrack; otherwise the station name.
	            if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        description = getString(R.string.listening_to, title) ;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
            }
	        break;

	    case R.id.shuffle_mode_off:
	        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        // The mode is applied, but the item is reported unprocessed, so the superclass also
	        // receives it.
	        processed = false;
	        break;

	    case R.id.shuffle_mode_on:
	        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	        processed = false;
	        break;

	    case R.id.stop:
	        if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	        break;
	        
	    default:
            processed = false;
	        break;
	    }
		
	    return processed || super.onOptionsItemSelected(item);
	}
    
    @Override
	public void onPause() {
	    super.onPause();
	    // Saves the list position so refreshList can scroll back to it later.
	    saveListPosition();
        
        // Reset "retained instance" state
        retainedInstance = false;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) shows its heading, line
        // and text only when its field is non-empty; an empty title shows track_has_no_title.
        if (id == TRACKINFO_DIALOG) {
        	if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            if (artistHeading != null) {
		                artistHeading.setVisibility(View.VISIBLE);
		            }
		            if (artistLine != null) {
		                artistLine.setVisibility(View.VISIBLE);
		            }
				    if (artistText != null) {
    					artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
		            }
				}
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
				
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		            if (albumHeading != null) {
		                albumHeading.setVisibility(View.VISIBLE);
		            }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
				    if (albumText != null) {
    					albumText.setText(trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
		            }
				}
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
				
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
		            if (yearHeading != null) {
		                yearHeading.setVisibility(View.VISIBLE);
		            }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
				    if (yearText != null) {
    					yearText.setText(trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
		            }
				}
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		            if (descriptionHeading != null) {
		                descriptionHeading.setVisibility(View.VISIBLE);
		            }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
				    if (descriptionText != null) {
    					descriptionText.setText(trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					
    					// Restore the dialog's scroll position
    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    				    if (scrollView != null) {
    					    // Posted so the scroll happens after the dialog has laid out its text,
    					    // when the saved offset can be reached.
    					    scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
    					    });
    				    }
		            }
				}
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
			}
		}
        else if (id == DOWNLOAD_DIALOG) {
            // With nothing pending the spinner is closed from a posted runnable rather than inside
            // this prepare callback.
            if (pendingTrackItem == null) {
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
                return;
            }
            
        	final AudioItem item = pendingTrackItem;
        	// Live streams ask for stream status unless this URI already failed; files use asset
        	// or remote metadata tasks, and each result comes back through the callbacks above.
        	if (item.type.isLiveStream()) {
        		// This is a streaming track- request its shoutcast information
        		
        		if (isNewHtml(item.uri)) {
	        		// We haven't done this information request, get it and
	        		// the resulting info will be displayed upon completion
	        		pendingTrackItem = item;
	        		StreamInfoCallback callback = new StreamInfoCallback(this, item);
	        		StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
	                trackInfoTask = streamInfoTask;
	                streamInfoTask.execute(new String[] { item.uri });
        		}
        		else {
        			// We have already tried and failed to get information for this stream
        			// so just display a simple description of the stream item.
					showTrackInfo(item, TrackInfo2.empty());
        		}
        	}
        	else {
        		// Get file info, the resulting info will be displayed upon completion
                pendingTrackItem = item;
        		TrackInfoCallback callback = new TrackInfoCallback(this, item);
        		if (item.isAsset()) {
	        		AssetInfoTask trackInfoTask = new AssetInfoTask(callback);
	                this.trackInfoTask = trackInfoTask;
	                try {
	                    AssetFileDescriptor fd;
	                    
	                    String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or
                        // null folder leaves the uri as is.
                        if (folder != null && ("").equals(folder) == false) {
                            fileName = folder + "/" + fileName;
                        }
                        
	                    fd = getAssets().openFd(fileName);
	                    trackInfoTask.execute(new AssetFileDescriptor[] { fd });
                    }
                    catch (IOException e) {
                        // On an open failure the task and pending item are cleared and a
                        // title-only dialog is posted.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(this, item));
                        }
                		return;
                    }
                }
                else {
                	// This is a remote file.  Get file download info if it has that information
    	            FileInfoTask trackInfoTask = new FileInfoTask(callback);
    	            this.trackInfoTask = trackInfoTask;
    	            trackInfoTask.execute(new String[] { item.uri });
                }
        	}
        }
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	
    	// A grant sets the sound for the stored position with the type matching the request code;
    	// a denial does nothing more. The pending state is cleared in every case, unknown codes
    	// included.
    	switch (requestCode) {
    	case WRITE_STORAGE_PERMISSION_REQUEST:
    	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	    	setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
    	    }
    		break;
    		
    	case WRITE_NOTIFICATION_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	    	setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
    		break;
    		
    	case RING_PERMISSION_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	    	setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
    		break;
    		
    	default:
    	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	    break;
    	}
    	pendingRequestCode = -1;
    	pendingRingtoneType = -1;
    }
    
	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists are refreshed: a stored EXPANDED status starts a new
        // expansion, SAVED reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus localStatus = Radio97576_PlaylistManager.getStoredStatus(this);
            if (localStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (localStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
            }
        }
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;   // We have a retained instance
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
        // The pending item is written only when a request is in flight; onCreate treats its
        // presence as a dialog that was showing.
        if (pendingTrackItem != null) {
        	bundle.putParcelable(TRACKINFO_GETTING_TRACK, pendingTrackItem);
        }
        
		bundle.putString(LAST_BAD7_HTML, lastBadHtml);
		bundle.putBoolean(SHOWING_TRACKINFO, showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing; otherwise no
    	// scroll value is written and onCreate reads 0.
    	if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			    trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACKINFO_SCROLL_POSITION, trackInfoScrollY);
		    }
		}
		
		bundle.putString(TRACKINFO_TITLE, trackInfoTitle);
		bundle.putString(TRACKINFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACKINFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACKINFO_YEAR, trackInfoYear);
		bundle.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(PROGRESS_PENDING, progressPending);
		bundle.putBoolean(NEED_REFRESH, needRefresh);
		bundle.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		
		bundle.putString(TITLE_STATUS_TEXT, statusText);
	}
	
    @Override
	public void onStart() {
        // The activity is starting
		super.onStart();
        
        // Get the default playbackMode
        playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
	    if (audioBound == false && bindRequested == false) {
	    	bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
		
		// Each receiver is registered at most once per start, because onStop unregisters it and
		// sets it back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
			    localBroadcast.registerReceiver(audioReceiver, filter);
            }
		}

        if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
			    localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
		}

        if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
		}

        syncPlayerUi();
    }
	
	@Override
	public void onStop() {
		super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && Radio97576_PlaylistManager.isSavingOrExpanding(this) == false) {
    	    // Save the playlist status
    	    savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind is still pending, so no connection outlives the stop.
        if (audioBound || bindRequested) {
		    unbindService(audioConnection);
		    audioBound = false;
		    bindRequested = false;
        }
		
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// progressRunnable reposts itself on the seek bar or on the time view, so it is removed
		// from both.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		
		// These will be recreated as needed
		titleView = null;
		seekBar = null;

        hideRefreshAction();
	}
	
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	// Playing
	private int toolbarColor;
	private int toolbarThemeColor = -536870913;
	private int toolbarSwatchColor = -536870913;
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeHighlightColor) {
        
        // A swatch of -1 means no color; otherwise it paints the player controls background, and
        // the theme color is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarTheme(themeHighlightColor);
    }
    
    
    /**
     * -1 takes the text color of the toolbar theme, when that attribute resolves; any other value
     * is used as is. The swatch color is then derived from the theme's accent, and play, pause,
     * stop, title and time are tinted with the theme color.
     */
    private void applyToolbarTheme(int newThemeColor) {
        if (newThemeColor == -1) {
            int modalThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (modalThemeId != 0) {
                int defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, modalThemeId));
                toolbarThemeColor = defaultColor;
            }
        }
        else {
            toolbarThemeColor = newThemeColor;
        }
        
        toolbarSwatchColor = toolbarThemeColor;
        int modalThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (modalThemeId != 0) {
            toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, modalThemeId), toolbarThemeColor);
        }
        
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView whatIsPlaying = (TextView)findViewById(R.id.track_title);
        if (whatIsPlaying != null) {
            whatIsPlaying.setTextColor(toolbarThemeColor);
        }
        
        TextView whatTimeIsIt = (TextView)findViewById(R.id.time_current);
        if (whatTimeIsIt != null) {
            whatTimeIsIt.setTextColor(toolbarThemeColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    // Show play or pause depending on whether this playlist is playing
    private void updatePlayPauseButtons(boolean playing)
    {
        // Even a playing service shows the play button when it is playing some other playlist;
        // exactly one of play and pause is visible.
        if (playing && isPlayingThisPlaylist() == false) {
            playing = false;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    void syncPlayerUi()
    {
        // Does nothing unless the service plays this playlist. The title is written only when
        // titleView is null, which happens after onStop or playTrack. A position of -1 shows 0:00,
        // and when playing the ticker starts after 1000 ms.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // Start the time indicator ticking
                            timeView.removeCallbacks(progressRunnable);
                            timeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTitleText(String text) {
        // statusText is stored even when no title view exists, so the bundle still saves it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

	private void playTrack(int track) {
	    
        // The local index moves first; the item is then taken from the adapter, so an index
        // outside the adapter plays nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && audioService != null) {
		    audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, track);
			startService(intent);
			
			// Nulled so syncPlayerUi writes the new track's title.
			titleView = null;
			
			// If the service is bound it will take care of the title, otherwise
			// bind to it to get the title via broadcasts
			if (audioBound) {
				// When not yet bound, the play intent itself is used to bind, and
				// onServiceConnected then syncs the UI.
				syncPlayerUi();
			}
			else {
				bindRequested = true;
			    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick mode changes replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private Toast toast = null;
	
	/**
	 * Updates the seek bar and time once a second while the service plays, reposting itself on the
	 * seek bar when present and on the time view otherwise; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
			    
			    if (seekBar != null) {
    				int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText( TimeFormatter.format(position) );
                    }
                    else {
                        // Track uninitialized
                        seekBar.setProgress(position);
                        setTimeText( "0:00" );
                    }
				
    				// Keep updating once a second while playing
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressRunnable, 1000);
    				}
			    }
			    else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText( TimeFormatter.format(position) );
                    }
                    else {
                        // Track uninitialized
                        setTimeText( "0:00" );
                    }
                
                    // Keep updating once a second while playing
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
			    }
			}
		}
	};
	
	/**
	 * The playlist goes into the manager's static slot before the SAVE intent starts, because the
	 * intent only carries the file name.
	 */
	private void savePlaylist()
    {
        Intent serviceIntent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Radio97576_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, DOWNLOAD_FILENAME);
        
        Radio97576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when nothing was saved.
			int position = prefs.getInt(LAST_SELECTED_ITEM_INDEX, 0);

			// Restore the list view position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
    
    private void saveListPosition()
    {
    	int position = 0;
		if (layoutManager != null) {
    		// Saves the first fully visible row, or 0 when none is; the playlist's playback state
    		// name and current index are stored alongside it.
    		position = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (position == RecyclerView.NO_POSITION) {
    			position = 0;
    		}
    		
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
					editor.putInt(LAST_SELECTED_ITEM_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
    				editor.commit();
    			}
    		}
    	}
    }
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

}
