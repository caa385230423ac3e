/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a time display and track info dialogs. onCreate either builds a
 * fixed playlist from resource arrays or asks Radio97591_PlaylistManager to load a saved one. The
 * manager's results come back through PlaylistManagerReceiver, which installs the playlist, syncs
 * it with the service and refreshes the list. onStart binds the service and registers three local
 * receivers, and onStop undoes each of these steps. Context menu entries set sounds, share tracks,
 * manage the cache or fetch track info through a progress dialog.
 */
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
 * The activity class for Radio97591.
 */
public class Radio97591 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {


    // Menu groups
    private static final int MENUGROUP_RINGTONE = 1;
    /**
     * Each group id is matched by one case of onContextItemSelected, while the menu item id
     * carries the list position, so the group alone chooses the action. Of these groups,
     * onCreateItemContextMenu adds entries only for TRACK_INFO, RINGTONE, NOTIFICATION,
     * ALARM_SOUND and SHARE; the remaining cases act only if an item with that group id reaches
     * onContextItemSelected.
     */
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM_SOUND = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUGROUP_DOWNLOAD = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_STOP_AUDIO = 14;
    private static final int MENUGROUP_PLAY_AUDIO = 15;
    private static final int MENUGROUP_PAUSE_AUDIO_SERVICE = 16;
    private static final int MENUGROUP_STOP_AUDIO_SERVICE = 17;
    private static final int MENUGROUP_RESUME_ZERO_POSITION = 18;
    private static final int MENUGROUP_DELETE_FROM_CACHE = 19;
    
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. DIALOG_GET_TRACK_INFO is
     * the progress dialog, and preparing it starts the lookup. DIALOG_TRACK_INFO then shows the
     * values that showTrackInfo stored in the trackInfo fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Request codes for permissions
    private static final int REQUEST_SET_RINGTONE_PERM = 1;
    /**
     * These codes are passed to requestPermissions and kept in permissionRequestCode.
     * onRequestPermissionsResult and setSoundWithPermission map each one back to a RingtoneManager
     * type: ringtone, notification or alarm.
     */
    private static final int REQUEST_SET_NOTIFICATION_PERM = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERM = 3;
    /**
     * Request code for the system write-settings page opened by requestSettingsPermission.
     * onActivityResult matches it so it can resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in this activity's private preferences, all written by saveListPosition.
     * restoreListPosition reads PREF_TOP_POSITION back to scroll the list on refresh.
     */
    private static final String PREF_TOP_POSITION = "listIndex";
    private static final String PREF_EXPANDED_PLAYLIST_ID = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    // Other
    private static final String[] ANDROID_PERMS_TO_REQUEST = new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static boolean enabledFlag = true;

    // A helper to check parent activity reachability
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Control members
    private ImageButton playButton;
    /**
     * The control views are looked up lazily, so they stay null until onCreate or
     * updatePlayPauseButtons finds them in the layout. A missing view is skipped at every use
     * instead of failing.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Both views are filled in by setCurrentTime and setTrackTitle on first use. onStop clears
     * trackTitleView and seekBar, so after a restart the next update looks these views up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Recycler
    protected RecyclerView recyclerView;
    /**
     * save and restore of the scroll position go through this manager.
     * findFirstCompletelyVisibleItemPosition gives the row that is stored as the top position.
     */
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshMenuItem;

    // Receivers and related objects
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it to null. The null checks in onStart therefore stop a
     * second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered with this app-local broadcast manager, so only broadcasts
     * sent through LocalBroadcastManager inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Services and connections
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects. Every use checks it for null;
     * deleting and downloading then fall back to starting AudioCacheService with an explicit
     * intent.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    // Station whose name is used when sharing
    int stationId = -1;

    // Property holders
    private boolean autoPlayOnStart;
    /**
     * Index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It is used once, by
     * whichever of onServiceConnected or refreshList first has both a playlist and the service,
     * and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBindRequested turns true as soon
     * as bindService is called. onStop clears both when it unbinds, so onStart binds only when
     * neither is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance in
     * onServiceConnected, or by the playlist manager's loaded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager must expand, not a fixed
     * list. It decides whether onStop saves the playlist and whether onRestart reloads it. It is
     * kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration change retains the instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is on screen. The OK and cancel handlers clear it, and it
     * is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Set by showRefreshProgress when the refresh menu item does not exist yet.
     * onCreateOptionsMenu then shows the spinner once the item is created, and hideRefreshProgress
     * clears the flag.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists,
     * because only those can be re-expanded from resources.
     */
    private boolean needsRefreshAction;

    // Playback
    private CacheHandle playbackStatus;

    // AsyncTasks
    private CacheSyncTask cacheSyncTask;

    // Indicators and associated resources
    private View trackInfoView;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    // Track info
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. showTrackInfo fills them, onPrepareDialog writes them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, or null when no lookup runs. A non-null value
     * saved in the state makes onCreate treat the track info as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so onDestroy and the progress dialog's cancel handler can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value from the last stream lookup that failed as a non-status page or request
     * error. isNewHtml compares stream URIs against it, so an equal URI gets empty info without a
     * new lookup.
     */
    volatile String lastBadHtml;
    
    // UI helpers
    private String statusText;

    // Other settings
    private int foregroundColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread. This
     * lets task callbacks remove and show dialogs safely.
     */
    private final Handler uiHandler = new Handler();

    // Settings
    private boolean ringtoneAllowed = false;
    /**
     * With these defaults, onCreateItemContextMenu adds only the track info and share entries, and
     * the sound cases in onContextItemSelected do nothing.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Background color from the toolbar swatch, also applied to the music controls.
     */
    private int toolbarColor;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this records which sound action and list position wait
     * on a permission. -1 means nothing is pending; each result and each cancel resets both
     * fields.
     */
    private int pendingItemPosition = -1;

    // Animation
    private boolean blinkOn = false;


    /**
     * Supplies the audio_main layout when the base activity asks for its content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Returns false, so the base activity does not apply its custom window color here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This becomes true if either track info dialog was up before recreation. The playlist is
        // then loaded with max age 0 instead of 24 hours.
        boolean trackInfoWasShowing = false;

        super.onCreate(savedInstanceState);

        //Create the instances
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //Set UI text and styling
        setToolbarTitle(R.string.Radio97591_activity_title);

        //For radio, use the radio controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The stub exists only until it is inflated, after which it is removed from the view tree.
        // A later lookup therefore returns null and this block is skipped. NO_ID lets the inflated
        // radio_controls root keep its own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for the three buttons, and onClick tells them apart
        // by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        //Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which lets it skip a relayout when
        // the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Get the station ID
        if (stationId == -1) {
            // The station is used only in share text, as the fallback when no track text exists.
            stationId = StationNames.getDefaultId(this);
        }

        //Acquire the saved state
        if (savedInstanceState != null) {
            // The keys here match those written in onSaveInstanceState. Reading a key that is
            // absent yields false, null or the given default.
            trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWasShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so it counts as showing track
            // info when the maximum playlist age is chosen below.
            if (pendingTrackInfoItem != null) {
                trackInfoWasShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Put the restored status text back into the title view right away, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //Check the intent to find out if the request was from the notification
        boolean fromNotificationOrWidget = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is honored only on a fresh start, and playback starts on its own
            // only when the launch came neither from recreation nor from the notification or
            // widget. For example, rotating the screen gives -1 and false here, so the current
            // track does not restart.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotificationOrWidget = intent.getBooleanExtra("fromNotification", false);
        }

        //Decide whether to play immediately or wait for user to select
        autoPlayOnStart = (savedInstanceState == null && !fromNotificationOrWidget);

        //If the playlist manager isn't already busy, prepare the playlist
        if (!Radio97591_PlaylistManager.isLoadingOrExpanding(this)) {
            //Determine whether the playlist is expandable or fixed
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97591_track_types,
                    R.array.Radio97591_track_files);
            // Expandable lists are loaded asynchronously by the playlist manager. The result comes
            // back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then starts
            // expandPlaylist.
            if (playlistExpandable) {
                //Make sure the refresh action is shown
                needsRefreshAction = true;

                //Load the expanded playlist from the saved file
                long maxAge = (!showingTrackInfo && !trackInfoWasShowing) ?
                        86400000L : 0L;
                // 86,400,000 ms is 24 hours, so a saved list up to a day old is acceptable. If
                // track info was showing before recreation, the age passed is 0 instead.
                refreshPlaylist(maxAge);
            }
            else {
                //Build a fixed playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // same path and modes that expandPlaylist gives the manager.
                expander.path = "Radio97591/radio_playlist_468639_504518_97591";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                                R.array.Radio97591_track_files,
                                R.array.Radio97591_track_titles,
                                R.array.Radio97591_track_descriptions,
                                R.array.Radio97591_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // At this point playlist and audioService are still null, so without a saved
                // PLAYLIST_MODE getPlaylistMode falls back to SEQUENTIAL.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // audioService is still null in onCreate, so refreshList only sets the adapter and
                // scroll position; auto-play waits for onServiceConnected.
                refreshList();
            }
        }
        //Otherwise the playlist manager is working, so just prepare the status
        else {
            // While the manager is busy, expandability is worked out afresh only on a first start;
            // after recreation, the restored playlistExpandable and needsRefreshAction are used.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97591_track_types,
                        R.array.Radio97591_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // If an expansion is under way, the spinner is shown; without a menu item yet, this
            // only sets progressPending.
            if (Radio97591_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        //Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Set up the ad view
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager provides the default display, whose rotation is stored when one is
        // available.
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the swatch color.
        applyToolbarTheme(-1);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These values let onCreate rebuild the track info dialogs and the menu state after
        // recreation.
        super.onSaveInstanceState(outState);

        //Save the things we need to recreate the track info dialog
        if (pendingTrackInfoItem != null) {
            // The pending item is written only while a lookup runs, so its absence tells onCreate
            // that no lookup was pending.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written, and onCreate restores 0 from its default.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a spinner that was requested before the menu existed, so the recreated menu can
        // show it.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //Save the current state of the UI elements
        outState.putString("StatusText", statusText);
    }


    // This is called after onCreate() if there is saved state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items come from radio_list_options_menu and are then kept or
        // removed by the flags below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction the share item is always shown in the action bar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            //Remove it if not available
            menu.removeItem(R.id.share);
        }

        //Handle refresh action
        if (needsRefreshAction) {
            // The refresh item is kept in a field so showRefreshProgress and hideRefreshProgress
            // can swap its action view. A spinner requested before the menu existed is applied
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            // Cleared so that later show or hide calls do not touch an item that has been removed
            // from the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only branches that set handled stop the superclass from seeing the item. The shuffle
        // cases leave it false, so the superclass also receives those items.
        boolean handled = false;

        //Handle item selection
        switch (item.getItemId()) {
            // The current track cannot be located from this screen, so the user is just told there
            // is none.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat entries act only once a playlist exists. setRepeatMode also updates the
            // service and stores the choice.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                //Save list and playlist position
                saveListPosition();

                // Re-expands the playlist from the resource arrays through the manager and shows
                // the refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                //Share the current playing track if one is playing
                String shareString = "";

                // The share text is chosen in order: the service's now-playing text plus the
                // current item's shareable URI, then the text for the playlist's current item,
                // then the station name. For example, now-playing "Song" with a link item gives
                // the listening_to text for "Song", then a space and the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    //Start with the now playing text
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so the share text does not say the user
                    // is listening to nothing.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }

                    //Append the track link, if any
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If every source gave nothing, the station name from StationNames is shared
                // instead.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                // A plain ACTION_SEND intent lets the user pick any app that accepts text.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sharingIntent);

                handled = true;
                break;

            case R.id.stop:
                //Stop playback
                if (audioService != null) {
                    // Playback is stopped by sending the service its own stop action as a start
                    // command. With no bound service nothing happens, but the item still counts as
                    // handled.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled above, including the shuffle entries, go to the superclass.
        if (!handled) {
            handled = (super.onOptionsItemSelected(item));
        }

        return handled;
    }


    @Override
    public void onStart() {
        // Bound service, receivers and UI refresh are set up here and torn down in onStop, so they
        // are active only while the activity is visible.
        super.onStart();

        //Set the stream type
        streamMode = PodcastPreferences.getPlayerType(this);

        //Make sure we're bound to the service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before bindService, so a repeated onStart before the connection
            // arrives does not bind a second time.
            serviceBindRequested = true;

            //Bind to the Audio Service
            Intent bindIntent =
                    new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                            null, this, AudioService.class);
            // The same player type value that this activity also sets on audioService.playerType
            // whenever it hands over the playlist.
            bindIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not already running. The result
            // reaches playerConnection.onServiceConnected.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        //Set up notification receivers
        if (audioServiceReceiver == null) {
            // One receiver covers state, now-playing text, position, track and error broadcasts
            // from the audio service.
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            // The default category is added to each filter; the intents sent for these actions are
            // matched against it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //Create receiver for service notifications
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered on the local manager, so it sees only broadcasts sent inside the app.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        //Set up notification receivers for the ringtone service
        if (setRingtoneReceiver == null) {
            // Receives results from SetRingtoneService, which setSound starts.
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //Create receiver for service notifications
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //Set up notification receivers for playlist manager service
        if (playlistManagerReceiver == null) {
            // Receives the outcome of LOAD, EXPAND and SAVE requests to the playlist manager. It
            // must be registered before those results arrive for the activity to pick up the
            // playlist.
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //Create receiver for service notifications
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This does nothing until the service is connected and holds this playlist;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not being saved
        // or expanded right now
        if (playlistExpandable && !Radio97591_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved while the activity stops, unless the manager is
            // already saving or expanding it.
            savePlaylist();
        }

        //Cancel any async tasks
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the background work, and the cache sync loop also stops at
            // its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //Unbind the Audio Service
        if (serviceBound || serviceBindRequested) {
            // unbindService runs whether the bind completed or was only requested. Both flags are
            // cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        //Unregister to receive broadcasts
        if (audioServiceReceiver != null) {
            // Unregistering and nulling each receiver lets onStart register fresh ones after a
            // restart.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        //Stop the progress updates; updatePlaybackUi in onStart starts them again while playing
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        //Stop blinking; onServiceConnected starts it again while this playlist is paused
        stopBlinking();

        //Abandon references to avoid memory leaks
        trackTitleView = null;
        // With seekBar cleared, progressUpdater uses its branch for the time view only until the
        // bar is looked up again.
        seekBar = null;

        //Restore the menu item
        hideRefreshProgress();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The top row and playlist state are saved on every pause, so the position survives both
        // stopping and destruction.
        saveListPosition();

        // By onPause any configuration-change retention has been handled, so the flag is reset.
        retainingInstance = false;
    }


    @Override
    protected void onRestart() {
        // When the activity comes back from stopped, an expandable playlist is brought up to date
        // from the manager's stored status.
        super.onRestart();

        //Reload or re-expand the playlist depending on its status
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED triggers a new expansion. SAVED reloads the saved file with a 24 hour
            // maximum age. Any other status leaves the playlist as it is.
            PlaylistStatus status = Radio97591_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }


    @Override
    public void onDestroy() {
        //Clean up any background tasks not cancelled elsewhere
        if (trackInfoTask != null) {
            // The lookup is cancelled so its callback does not post dialogs to a destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped; onStop has already unbound the connection.
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every group handled here, even when its action does nothing because of
        // a missing service or playlist.
        boolean handled = true;
        AudioItem audioItem;

        //Get the selected item position
        int pos = item.getItemId();
        // The item id is the list position placed there by onCreateItemContextMenu. NO_POSITION,
        // which is -1, is passed straight to the superclass.
        if (pos != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENUGROUP_RINGTONE:
                    //Set the ringtone for the selected audio item
                    if (ringtoneAllowed) {
                        // Setting a system sound needs the write-settings permission first. When
                        // it is missing, requestSettingsPermission opens the system page and
                        // onActivityResult resumes the request; otherwise setSoundWithPermission
                        // goes on to check storage.
                        if (!canWriteSettings()) {
                            requestSettingsPermission(REQUEST_SET_RINGTONE_PERM, pos);
                        }
                        else {
                            setSoundWithPermission(REQUEST_SET_RINGTONE_PERM, pos);
                        }
                    }
                    break;

                case MENUGROUP_NOTIFICATION:
                    //Set the notification sound for the selected audio item
                    if (notificationSoundAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_PERM, pos);
                        }
                        else {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_PERM, pos);
                        }
                    }
                    break;

                case MENUGROUP_ALARM_SOUND:
                    //Set the alarm sound for the selected audio item
                    if (alarmSoundAllowed) {
                        if (!canWriteSettings()) {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND_PERM, pos);
                        }
                        else {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND_PERM, pos);
                        }
                    }
                    break;

                //View track info
                case MENUGROUP_TRACK_INFO:
                    // The item is only stored here. Showing the progress dialog runs
                    // onPrepareDialog, which starts the lookup for pendingTrackInfoItem.
                    if (playlist != null) {
                        AudioItem info_item = playlist.getItem(pos);
                        if (info_item != null) {
                            //The track info is fetched while the progress dialog is shown
                            pendingTrackInfoItem = info_item;

                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                //Share the selected track
                case MENUGROUP_SHARE:
                    // Sharing a row builds the text from that item rather than from what is
                    // currently playing.
                    if (shareAllowed) {
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                //Build the string to share
                                String shareString = buildNowPlayingText(audioItem);
                                // An item without a title or URI yields empty text, so the station
                                // name is shared instead.
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case MENUGROUP_PAUSE_AUDIO_SERVICE:
                    //Pause the track if it is the current one of this playlist
                    if (audioService != null && playlist != null) {
                        // Acts only when this activity's playlist is the service's playlist and
                        // the chosen row is its current index. For example, pausing row 2 while
                        // row 5 plays does nothing.
                        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isPlaylist && playlist.isCurrentIndex(pos);
                        if (isPlaying){
                            // playerType is set and auto-play turned off before the command, as is
                            // done before every command this activity sends.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENUGROUP_STOP_AUDIO_SERVICE:
                    //Stop the track if it is the current one of this playlist
                    if (audioService != null && playlist != null) {
                        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isPlaylist && playlist.isCurrentIndex(pos);
                        if (isPlaying){
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                //Reset the resume position to zero
                case MENUGROUP_RESUME_ZERO_POSITION:
                    // For the current track of the playing list, playback is reset and its cached
                    // resume position set to 0. For other rows only the cached position is reset,
                    // which needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isPlaylist && playlist.isCurrentIndex(pos);
                        boolean changed = false;
                        if (isPlaying){
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            //Update the cached item to reflect the new resume position
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(pos);
                                audioCacheService.setItemProgress(uri, 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(pos);
                                audioCacheService.setItemProgress(uri, 0);
                                changed = true;
                            }
                        }

                        //Repaint the list if an item changed
                        if (changed) {
                            // The list is repainted so the row shows its reset progress.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                //Delete an item from the cache
                case MENUGROUP_DELETE_FROM_CACHE:
                    // Deletion goes through the bound cache service, or else starts
                    // AudioCacheService with a DELETE intent carrying the item URI.
                    if (playlist != null) {
                        AudioItem audioItem1 = playlist.getItem(pos);
                        if (audioItem1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem1.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                        "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        audioItem1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                //Cancel downloading an item
                case MENUGROUP_CANCEL_DOWNLOAD:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem2 = playlist.getItem(pos);
                        if (audioItem2 != null) {
                            audioCacheService.cancelDownload(audioItem2.uri);
                        }
                    }
                    break;

                //Download an item from internet
                case MENUGROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem3 = playlist.getItem(pos);
                        // Only downloadable items that are not live streams can be cached. A bound
                        // service takes the request directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY false starts the service.
                        if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                        audioItem3.uri);
                                downloadIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.requestDownload(audioItem3.uri);
                            }
                        }
                    }
                    break;

                //Start playing a specific track
                case MENUGROUP_STOP_AUDIO:
                // The stop and play groups both start the chosen track through playTrack.
                case MENUGROUP_PLAY_AUDIO:
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                //Download an item from internet and play it when available
                case MENUGROUP_DOWNLOAD_AND_PLAY:
                    // After the download completes, the cache service fires a PendingIntent that
                    // sends a PLAY command to AudioService. That command carries the track index,
                    // player type, playlist id, manager action prefix and, if present, the title.
                    if (playlist != null) {
                        AudioItem audioItem4 = playlist.getItem(pos);
                        if (audioItem4 != null && audioItem4.isDownloadable() && !audioItem4.type.isLiveStream()) {
                            //Pass a PendingIntent to the audio cache service so it can fire
                            //it after the download completes
                            int id = IdGenerator.next();
                            Playlist tracklist = playlist;
                            String title = audioItem4.title;
                            Intent playIntent = new Intent(
                                    "com.galravik.unitedkingdomradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                                    pos);
                            playIntent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                                    3);
                            if (tracklist != null) {
                                playIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                        tracklist.id);
                            }
                            playIntent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97591_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.galravik.unitedkingdomradio.extra.TITLE", title);
                            }

                            //Let the service reload the playlist if needed
                            Intent loadIntent = Radio97591_PlaylistManager.buildLoadIntent(this,
                                    "Radio97591_playlist.json");
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingPlayIntent =
                                    PendingIntent.getService(this, id, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            // Without a PendingIntent there is nothing to fire after the download,
                            // so the user is told the audio service could not be started.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    //Download the record immediately
                                    audioCacheService.downloadItem(audioItem4.uri,
                                            false, true, pendingPlayIntent);
                                }
                                else {
                                    //Download the record immediately and play it when the
                                    //download is complete
                                    Intent downloadIntent = new Intent(
                                            "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.galravik.unitedkingdomradio.extra.FROM_URI",
                                            audioItem4.uri);
                                    downloadIntent.putExtra(
                                            "com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                //Let the user know the audio service was not started
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                default:
                    // Groups not handled here fall through to the superclass.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        AudioItem audioItem;

        //Ensure playlist is set and the position is valid
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    //Set the header to title of the selected item
                    menu.setHeaderTitle(audioItem.title);

                    // The track info entry is added only when the item exists, since the lookup
                    // needs the item itself.
                    menu.add(
                            MENUGROUP_TRACK_INFO,
                            pos,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    // A missing item still gets a generic header, and the remaining entries are
                    // added below.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, matching the check that setSound
                // repeats later.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(
                        Radio97591.MENUGROUP_RINGTONE,
                        pos,
                        0,
                        R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundAllowed) {
                    menu.add(
                            Radio97591.MENUGROUP_NOTIFICATION,
                            pos,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundAllowed) {
                    menu.add(
                            Radio97591.MENUGROUP_ALARM_SOUND,
                            pos,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(
                            Radio97591.MENUGROUP_SHARE,
                            pos,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen a dialog the user closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // The progress dialog is indeterminate because the lookup reports no progress.
                ProgressDialog trackInfoDlg = new ProgressDialog(this);
                dialog = trackInfoDlg;
                trackInfoDlg.setMessage(
                        getString(R.string.getting_track_info));
                trackInfoDlg.setIndeterminate(true);
                trackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //Ignore this call if the task is not running
                        if (trackInfoTask != null) {
                            // Cancelling drops the task and the pending item, and removeDialog
                            // discards the cached dialog. A cancel with no running task is
                            // ignored.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs before each display, so the values are written here rather than in
        // onCreateDialog.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View separatorView;

                //Set the values before showing the dialog
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                //Show the artist and separator if there is an artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // The heading, separator line and text of each field are shown together only when
                // the value is non-empty, and hidden together otherwise. The same pattern repeats
                // for album, year, stream details and description.
                separatorView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Show the album and separator if there is an album
                heading = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Show the year and separator if there is a year
                heading = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Show the shoutcast text and separator if there is any
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                //Show the detailed description and separator if there is a description
                heading = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        //Restore the scroll position once the scroll view is laid out
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would be clamped to 0.
                        if (scrollView != null) {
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Copied into a final local so the listener callbacks below can use it after the field
            // has been cleared.
            final AudioItem dialogItem = pendingTrackInfoItem;
            if (dialogItem != null) {
                //Handle stream case
                if (dialogItem.type.isLiveStream()) {
                    String streamUri = dialogItem.uri;
                    // A URI equal to the last failed value skips the network lookup and shows the
                    // item with empty stream info.
                    if (isNewHtml(streamUri)) {
                        pendingTrackInfoItem = dialogItem;
                        StreamInfoTask.ResolveListener listener =
                                new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                showTrackInfo(dialogItem, trackInfo);
                            }

                            @Override
                            public void onError(String html, int error) {
                                // Only these two errors record the value, so later requests for
                                // the same URI skip the lookup. Other errors allow a retry.
                                if ((error == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (error == StreamInfoTask.ERROR_REQUEST)) {
                                    lastBadHtml = html;
                                }
                                // The lookup ends with the error toast.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // On error the pending state is cleared and Radio97591ToastTask is
                                // run with this activity.
                                new Radio97591ToastTask(Radio97591.this).run();
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        // The stream lookup runs in the background, and the listener receives its
                        // result or its error.
                        task.execute(new String[] {streamUri});
                    }

                    //Otherwise show the track info now without stream details
                    else {
                        showTrackInfo(dialogItem, TrackInfo2.empty());
                    }
                }
                //Handle asset and file cases
                else {
                    // Assets and files share a callback object that receives the result of either
                    // task.
                    pendingTrackInfoItem = dialogItem;
                    TrackInfoCallback listener =
                            new Radio97591TrackInfoCallback(this, dialogItem);
                    if (dialogItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            //Get the path based on the assets folder
                            String uri = dialogItem.uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetUri = uri;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetUri = assetFolder + "/" + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened, which the
                            // catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // On failure the progress dialog is removed in a posted runnable,
                            // after onPrepareDialog returns. showTrackInfo with null then shows
                            // the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(dialogItem, null);
                                    }
                                });
                            }
                        }

                    }
                    else {
                        //Use the file task
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        // Files are read by FileInfoTask using the item's URI as the path.
                        task.execute(new String[] {dialogItem.uri});
                    }
                }
            }
            else {
                //Nothing to fetch, so close the progress dialog
                if (uiHandler != null) {
                    // Nothing is pending, for example after recreation once a lookup ended, so the
                    // progress dialog is removed in a posted runnable once it has been shown.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as a row that is being removed, are ignored.
        if (pos < 0) {
            return;
        }

        //Play the track immediately
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 means the swatch has no color, so the controls keep their current
        // background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            //Give the music controls the toolbar color too
            LinearLayout musicControlsView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }


    /**
     * -1 means the text color is taken from the toolbar theme, if one exists; any other value is
     * used as the swatch color. The highlight color is the theme's accent, falling back to the
     * text color when there is no theme.
     */
    private void applyToolbarTheme(int toolbarSwatchColor) {
        //Store the swatch text color (-1 means take it from the toolbar theme)
        if (toolbarSwatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                foregroundColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            foregroundColor = toolbarSwatchColor;
        }
        highlightColor = foregroundColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            highlightColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), foregroundColor);
        }

        //Make the play and pause buttons match the text color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // The play, pause and stop icons and the title and time text are tinted with the same
        // color, so they stay readable on the toolbar-colored controls.
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        //Make the text match the text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        //Make the stop button match the text color
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97591_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    private static String getEventName() {
        // Lower-cases the type name and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared ParentChecker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }


    //// AUDIO SPECIFIC METHODS BELOW ------------------------------------------------------------

    //Playback methods
    private void playTrack(int pos) {
        //Update the playlist index
        if (playlist != null) {
            // The index is moved first, so the list shows the chosen row even when the service is
            // not yet bound and nothing starts.
            playlist.setCurrentIndex(pos);
        }

        //Get the Audio Item based on the position passed
        AudioItem audioItem;
        // The item comes from the adapter; without an adapter, item or service, playback does not
        // start.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? adapter.getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            // The service is handed this activity's playlist object, so index changes made by
            // either side are shared.
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            //Set shuffle mode back on, if it was disabled when the track was stopped
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The track index tells the service which item of the handed-over playlist to start.
            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", pos);
            startService(playIntent);

            //Clear the track title view reference as it will be a different view
            trackTitleView = null;

            //Bind to the Audio Service
            if (!serviceBound) {
                // If not yet bound, the play intent is reused for binding. onServiceConnected then
                // refreshes the UI, so the call below is skipped.
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            //Update the bound UI
            updatePlaybackUi();
        }
    }


    private void showToast(String message) {
        // Null or empty messages are dropped. The single Toast is created once and then only has
        // its text replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private boolean isPlayingPlaylist() {
        // True only when both exist and the service holds a playlist that isSamePlaylist matches.
        // Most UI updates from the service are gated on this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * The request is stored before the dialog appears, because the answer arrives later in
     * onActivityResult. Declining or cancelling clears both fields.
     */
    private void requestSettingsPermission(int reqId, int pos) {
        //Save the request parameters
        permissionRequestCode = reqId;
        pendingItemPosition = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Open the settings page for this app
                                Intent intent =
                                        new Intent(Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS with this package's URI opens the
                                // write-settings page for this app.
                                Uri uri = Uri.parse(
                                        "package:com.galravik.unitedkingdomradio");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Handle the result of the write settings page
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The page gives no useful result code, so canWriteSettings is checked again. If
                // it is allowed, the stored request resumes and next checks the storage
                // permission.
                if (canWriteSettings()) {
                    //If we have a pending request then do it
                    if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingItemPosition);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean canWriteSettings() {
        // Below Android M, writing system settings needs no runtime grant, so this returns true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }


    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, joined by commas, in the order album, artist, year.
                // For example, title "Song", no album, artist "B" and year "1999" give "Song (B,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                //Add the link if present
                if (item.hasShareableUri()) {
                    // The title is non-empty here, so a space always separates it from the
                    // appended URI.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingString = title;
            }
            else {
                // Without a title the URI alone is used, and with neither the result stays empty.
                String trackLink = item.uri;
                if (trackLink != null && trackLink.length() > 0) {
                    nowPlayingString = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format, or is empty when there is no text. For
        // example, title "Song", album "A", artist "B" and no genre give "Song (A, B)", plus " "
        // and the URI for a link item. With no title, the URI alone is used.
        return nowPlayingString.length() > 0 ?
                getString(R.string.listening_to, nowPlayingString) : "";
    }


    /**
     * The stored request is needed by the rationale dialog's button and by
     * onRequestPermissionsResult, which both act later.
     */
    private void setSoundWithPermission(int reqId, int pos) {
        //Save the request parameters
        permissionRequestCode = reqId;
        pendingItemPosition = pos;

        //Check whether we have permission to write to external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the request is made, with a rationale dialog first if the
        // system suggests one. The request code is the sound type, so the result handler knows
        // what to set.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Make the request and say we want to be notified
                                        ActivityCompat.requestPermissions(Radio97591.this,
                                                ANDROID_PERMS_TO_REQUEST,
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        ANDROID_PERMS_TO_REQUEST,
                        reqId);
            }
        }
        else {
            // Permission is already held, so the sound is set at once and the pending request is
            // cleared.
            int ringTon;
            switch (reqId) {
                case REQUEST_SET_RINGTONE_PERM:
                    ringTon = RingtoneManager.TYPE_RINGTONE;
                    setSound(pos, ringTon);
                    break;
                case REQUEST_SET_NOTIFICATION_PERM:
                    ringTon = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(pos, ringTon);
                    break;
                case REQUEST_SET_ALARM_SOUND_PERM:
                    ringTon = RingtoneManager.TYPE_ALARM;
                    setSound(pos, ringTon);
                    break;
            }
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringTon = RingtoneManager.TYPE_RINGTONE;
                    // The result only carries the request code, so the position comes from
                    // pendingItemPosition stored earlier.
                    setSound(pendingItemPosition, ringTon);
                }
            }
            break;

            case REQUEST_SET_NOTIFICATION_PERM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int audio = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(pendingItemPosition, audio);
                }
            }
            break;

            case REQUEST_SET_ALARM_SOUND_PERM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int audio = RingtoneManager.TYPE_ALARM;
                    setSound(pendingItemPosition, audio);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // Both fields are cleared after any result, whether or not the request was granted.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }


    /**
     * The same listener handles both buttons, and it tells them apart by the which argument.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Before starting SetRingtoneService with the item, the playlist folder and the type, this
     * checks that storage is mounted, a playlist exists, the index is valid, the item is not a
     * live stream, and the device has telephony when a ringtone is set. Each failed check shows
     * its own toast.
     */
    private void setSound(final int position, final int ringType) {

        // Check if the external storage is mounted before moving on
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                //Get the Audio Item based on the position passed
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    //Show an error if this is a live stream because it has no filename
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio97591.this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        //A ringtone can't be set on a device without telephony
                        if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio97591.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        else {
                            // Start service to set Audio Item as a sound and store it
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                                    ringType);
                            startService(intent);
                        }
                    }
                }
                else {
                    //Display error informing user an error occurred
                    Toast.makeText(Radio97591.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                //Display error informing user there is no playlist
                Toast.makeText(Radio97591.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(Radio97591.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringType)),
                    Toast.LENGTH_LONG).show();
        }

    }


    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // means the device has none.
        return (telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    private static boolean isExternalStorageMounted() {
        // Sounds are stored on external storage, which must report MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private String getSoundTypeName(int ringType) {
        int nameResId;
        // Accepts only the three RingtoneManager types used in this class; any other value throws
        // IllegalArgumentException.
        switch (ringType) {
            case RingtoneManager.TYPE_RINGTONE: nameResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " +
                    String.valueOf(ringType));
        }
        return getString(nameResId);
    }


    void showTrackInfo(final AudioItem dialogItem, final TrackInfo2 trackInfo) {
        // The pending state is cleared right away, so a second lookup can start even before the
        // posted runnable runs.
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            //Hand this off to the ui handler so it can be safely called from other threads
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    //Store the text for the track info
                    String trackInfoString = "";
                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as having no stream details.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = dialogItem.title;
                    }
                    else {
                        String sep = System.getProperty("line.separator");

                        //The title includes the song info
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The song title is added after a blank line. For example, "Station"
                            // and song "Hit" give "Station", two separators, then "Hit".
                            trackInfoTitle = dialogItem.title + sep + sep +
                                    trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = dialogItem.title;
                        }

                        //Format the stream details using separate strings
                        //to allow translators to change order and style
                        trackInfoString =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }

                    // Stream details are shown in the stream section; for assets, files and failed
                    // lookups this is empty, so that section is hidden.
                    trackInfoShoutcast = trackInfoString;

                    //Leave album, artist and year blank
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = dialogItem.description;
                    // A new lookup starts the dialog at the top; only a recreated dialog restores
                    // a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The flag is set before showDialog, so onPrepareDialog fills in the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(dialogItem.uri);
                }
            });
        }

    }


    /**
     * The mode is set on the activity's playlist and on the service's playlist, which can be the
     * same object. It is then stored as PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        //Change the shuffle mode on the current list
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        //Change it on the playlist held by the service too
        Playlist playingList = audioService != null ?
                audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.shuffleMode = mode;
        }

        //Remember the new shuffle mode so it applies in the future
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value at once.
                editor.commit();
            }
        }

        //Show toast to confirm
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * The mode goes to the service, the activity's playlist and the REPEAT_MODE preference, which
     * getStoredRepeatMode reads when a loaded playlist is installed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        //Remember the new repeat mode so it applies in the future
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        //Show toast to confirm repeat mode selection
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private boolean isNewHtml(String newHtml) {
        // Null is never new, so a null URI is shown with empty info instead of being looked up.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }


    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound and the file at its item path exists; a null
        // or empty name gives false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }


    private void setCurrentTime(String text) {
        // The view is looked up only if not cached, so the lookup runs again after being reset.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTrackTitle(String title) {
        // statusText is stored even without a view, so the text survives until the view exists or
        // the activity is recreated.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    private void startBlinking() {
        // The blinker's runnable toggles the time view's visibility.
        if (blinker != null) {
            blinker.start();
        }
    }


    private void stopBlinking() {
        // The view is made visible again, because stopping could leave it hidden in the middle of
        // a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void resetProgress() {
        // The seek bar goes back to 0 and the time shows "0:00", as for a stopped player.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    // The callback for the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connection the UI is refreshed, blinking starts when this playlist is paused, and the
        // activity and service playlists are reconciled. Then a requested or initial auto-play is
        // performed once.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            //Show playback state after being activated
            updatePlaybackUi();

            //Animate the indicator if paused
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blinking marks a paused track of this playlist, and stops again on Playing,
                // Preparing or Stopped broadcasts.
                startBlinking();
            }

            //Sync the playlist with the one held by the AudioService
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object and gives it to the adapter, so both sides share the
                    // current index.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        //Use the same playlist object in the activity and in the service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                //If a track was passed then start it, unless this list is playing or paused
                if (autoPlayTrackIndex >= 0) {
                    // This reads as stopped, or paused on another playlist, because && binds
                    // tighter than ||. For example, a service paused on this playlist does not
                    // restart, but one paused on another playlist switches to this one.
                    if (audioService.isStopped() || audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both auto-play requests are cleared so they run at most once; the index
                    // request returns early and skips the start-from-0 case.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    //Clear the autoplay flag so it only applies once
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    // The callback for the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The active cache is set first, then the activity's own cache file is merged into it
            // and deleted.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            //Set the names of the cache files
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(
                    "Radio97591_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops playbackStatus.
            audioCacheBound = false;
            playbackStatus = null;
        }
    };


    // The task that brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground and onPostExecute read all their state
         * through it.
         */
        Radio97591 activity;

        /**
         * Brings each playlist item's cache record in line with the files on disk and the
         * service's playback state. Returns true when any record changed, so onPostExecute can
         * repaint the list.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist actPlaylist = activity.playlist;
            boolean hadChanges = false;
            if (actPlaylist != null && activity.audioCacheService != null) {
                // Both network rules are read once for the whole pass.
                boolean cacheAllowed = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // AudioItem.empty() stands in when another playlist plays, so no item of this
                    // list matches it.
                    AudioItem playbackItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listLength = activity.playlist.size();
                    // The loop also stops when the task is cancelled, which onStop does.
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            //Also check whether item is playing or paused
                            boolean isPlaybackItem = audioItem.isSameTrack(playbackItem);

                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                if (item.completed) {
                                    // A completed record stays completed only while caching is
                                    // allowed and its file exists; otherwise it is marked
                                    // incomplete.
                                    if (!(cacheAllowed && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        hadChanges = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record becomes completed if its file is usable,
                                    // and goes back to NONE if not.
                                    if (cacheAllowed && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hadChanges = true;
                                }

                                //Request download for queued items, stop items no longer playing
                                CacheItem.CacheState cacheState = item.state;
                                // Queued items are re-requested when downloads are allowed; live
                                // streams and items that cannot be downloaded are left queued.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isPlaybackItem)) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // once it is no longer the current track of the playing list.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    hadChanges = true;
                                }
                            }

                            // The current track's record reflects the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingPlaylist && isPlaybackItem) {
                                CacheItem.CacheState newCacheState;
                                if (activity.audioService.isPlaying()) {
                                    newCacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(uri, newCacheState);
                                hadChanges = true;
                            }
                        }
                    }

                }
                else {
                    // Without the service, only the completed and downloaded checks run, and
                    // playback states are left alone.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.completed) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hadChanges = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return hadChanges;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //Refresh the list if anything changed
            if (!isCancelled() && result && activity.recyclerView != null) {
                // The list is repainted only for an uncancelled run that changed something.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void expandPlaylist() {
        //Create the intent to expand the playlist and hand the expander the details we know
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97591_PlaylistManager.class);
        // The expander with path and modes is handed to the manager through the static
        // setLoadedPlaylist before the EXPAND intent starts, so it must be set first.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97591/radio_playlist_468639_504518_97591";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager reads this playlist as the base for the expansion.
        Radio97591_PlaylistManager.setLoadedPlaylist(expander.build());

        //Assign the resource array data
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97591_track_files);
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97591_track_titles);
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97591_track_descriptions);
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97591_track_types);

        //Set the filename to save the expanded playlist when finished
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97591_playlist.json");

        //Save the playlist after expanding
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The manager then answers with PLAYLIST_EXPANDED, which installs the result and hides the
        // spinner, or with ERROR carrying ERROR_EXPANDING.
        startService(intent);

        // If the menu item does not exist yet, this only records the spinner as pending.
        showRefreshProgress();
    }


    private void savePlaylist() {
        //Create the intent to save the playlist
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.action.SAVE",
                null, this, Radio97591_PlaylistManager.class);
        //Specify the name of the file to use
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97591_playlist.json");

        //Hand over the playlist to be saved
        Radio97591_PlaylistManager.setLoadedPlaylist(playlist);

        // The activity's playlist is placed with the manager before the SAVE intent starts, since
        // the intent carries only the file name.
        startService(intent);
    }


    //Saved preferences methods
    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes are stored in these shared preferences, separate from the list
        // position kept in the activity's own preferences.
        return getSharedPreferences(
                "com.galravik.unitedkingdomradio.AudioActivity",
                MODE_PRIVATE);
    }


    /**
     * A stored name is converted with valueOf. With nothing stored, the mode comes from the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        //Without a default, use the mode of the playlist or the service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        // Without a stored value the repeat mode is OFF.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }


    /**
     * Requests a load of the saved JSON file. The manager is given the maximum age, and its answer
     * reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(final long maxAgeMillis) {
        //Create the intent to load the playlist
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.action.LOAD",
                null, this, Radio97591_PlaylistManager.class);
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97591_playlist.json");
        intent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }


    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        //Create the adapter or give it the current playlist
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the adapter's context, item click listener and context menu
            // listener; a later call only swaps the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97591));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored each time the playlist is set, including after loads and
        // expansions.
        restoreListPosition();

        //Start a requested track, or the first one when auto playing
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // As in onServiceConnected, this reads stopped, or paused on a different playlist,
                // because && binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayOnStart) {
                    // Without auto-play the flag stays false and nothing starts.
                    return;
                }
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist) {
                    playTrack(0);
                }
            }
            // The flag is cleared only once both playlist and service exist, so an earlier call
            // leaves auto-play for onServiceConnected.
            autoPlayOnStart = false;
        }
    }


    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its current track. If the service holds
        // a different playlist, as isSamePlaylist judges, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds the activity's current object, which callers have
                // just set to the new list, the index is left alone.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept if it still points at the playing item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by URI. For example, a playing item now at row 4 gives index 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, since the list view reads
                // it for its rows.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            //Get the list position
            int topItemPos = prefs.getInt(PREF_TOP_POSITION, 0);

            //Scroll to the item
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItemPos);
            }
        }
    }


    /**
     * Stores the first fully visible row, or 0 when there is none, such as an empty list. The
     * playback state and current index are also stored when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                //Save the position
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_TOP_POSITION, position);

                    //Save the player state and current track
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREF_EXPANDED_PLAYLIST_ID, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, before the activity can be killed after
                    // onPause.
                    editor.commit();
                }
            }
        }
    }


    //Event handling methods
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            //Media playback views
            if (id == R.id.play) {
                // Play starts the playlist's current index, or 0 without a playlist, after handing
                // the service this playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE",
                            3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                //Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            //Skip to previous item in playlist
            else if (id == R.id.prev) {
                // While this list plays, the service moves to the previous track; otherwise only
                // the local index moves and the list repaints.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio97591.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            //Skip to next item in playlist
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    // MANUAL is the advance mode passed for a user's skip to the next item.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio97591.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }

            //Indicators
            else if (id == R.id.indicator_shuffle) {
                //Change shuffle mode
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The toggle is based on the stored mode, which setShuffleMode then overwrites
                // with the opposite one.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                //Change to the next repeat mode
                String toastText;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, judged from the activity
                // playlist's mode, or OFF without a playlist.
                Playlist.RepeatMode act_mode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (act_mode) {
                    case OFF:
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;

                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;

                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Handles service broadcast notifications from audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from service broadcasts, but only while the service plays this
            // activity's playlist.
            String action = intent.getAction();

            //Ignore messages that aren't for the current playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            //Handle state changes
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // STATE must hold a PlaybackState constant's name, since valueOf converts it.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();

                        // The Playing state shows pause instead of play, and stops any blinking
                        // left from a pause.
                        updatePlayPauseButtons(true);

                        //Stop the blinker and make sure the text is visible
                        stopBlinking();
                        break;

                    case Preparing:
                        //When preparing a new item, set the name of the item and reset seekbar
                        if (audioService != null) {
                            // A new item gets its title and a reset seek bar and time before it
                            // starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                //Update the list every time the state changes so the current item
                //is properly displayed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change repaints the list so the rows show the current track's state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            //Handle now playing text changes
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, any other text blanks
                // the title, unless it already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            //Handle seek changes
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast's position moves the seek bar, if one is cached, and always
                // updates the time text.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);

                    //Also update the time display to keep seek bar and time in sync
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
                else {
                    int newPosition = intent.getIntExtra(
                            "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }

            //Handle track changes
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
                //Nothing to do here (state change is used instead)
            }

            //Handle errors
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                //Show the supplied message as the track title
                String errorMessage = intent.getStringExtra(
                        "com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Handles service broadcast notifications from audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles service broadcast notifications from the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Results of setting the ringtone need no handling here
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }


    /**
     * Handles results of commands to the playlist manager
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Installs loaded or expanded playlists, starts an expansion when loading fails, and
            // hides the spinner when an expansion ends.
            String action = intent.getAction();

            //If the playlist was loaded then update the activity and service
            if ("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                //Only update the service list if it has none or has this playlist
                boolean updateServiceList = false;
                // This is worked out before the playlist is replaced: the service list is updated
                // only if it is empty or matches the activity's old playlist.
                if (audioService != null) {
                    Playlist actServiceList = audioService.getPlaylist();
                    updateServiceList =
                            ((actServiceList == null || actServiceList.isSamePlaylist(playlist)));
                }

                //Sync the playlist's repeat and shuffle modes with the current state
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                // Stored modes override those in the loaded file. With no stored shuffle mode, the
                // old playlist's mode is kept.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist =
                        Radio97591_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced, then the list repaints, then the loaded list is saved
                    // again through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    //Animate the indicator if paused
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            //If the playlist wasn't loaded then expand it from built-in resources
            else if ("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, for example a missing file, leads to an expansion from the
                // resource arrays.
                expandPlaylist();
            }
            //If the playlist was expanded then use it
            else if ("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as after a load, but without saving, since the expand request already
                // asked the manager to save after expanding.
                boolean updateServiceList = false;
                if (audioService != null) {
                    Playlist actServiceList = audioService.getPlaylist();
                    updateServiceList =
                            ((actServiceList == null || actServiceList.isSamePlaylist(playlist)));
                }

                //Sync the playlist's repeat and shuffle modes with the current state
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist =
                        Radio97591_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (updateServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                //Hide the refresh progress indicator in the options menu
                hideRefreshProgress();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                //Nothing to do once saved
            } else if ("com.galravik.unitedkingdomradio.Radio97591.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                    // handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {

                        //On error, stop showing refresh progress
                        case ERROR_EXPANDING:
                            // A failed expansion hides the spinner it had shown.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    //UI methods
    private void updatePlaybackUi() {
        //Change the playing time and state of buttons based on current state
        if (audioService != null && isPlayingPlaylist()) {
            // Runs only while the service plays this playlist. It sets the title, time and
            // buttons, and starts the progress chain while playing.
            if (audioService.hasCurrentTrack()) {
                // The title is refreshed only when no view is cached, as after playTrack or
                // onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curPosition = audioService.getPosition();

                // -1 means the service has no position yet, which is shown as "0:00".
                if (curPosition != -1) {
                    setCurrentTime(TimeFormatter.format(curPosition));
                }
                else {
                    setCurrentTime("0:00");
                }

                //Start the progress updating task
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The progress updater reschedules itself every 1000 ms while the service is
                    // playing. A chain already running is removed first, so only one runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            }
            else {
                setCurrentTime("0:00");
            }

            // Play and pause buttons follow the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Exactly one of play and pause is shown: pause while this playlist plays, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        //Don't count it as playing if this playlist isn't playing
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returns here after showing pause; the hide below is for the not-playing case.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the spinner when the menu item exists. Otherwise progressPending is set, and
     * onCreateOptionsMenu shows it once the item is created.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            //Show the progress indicator on the refresh action
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        }
        else {
            //Show it when the action is ready
            pending = true;
        }
        progressPending = pending;
    }


    private void hideRefreshProgress() {
        // Hiding also clears a pending spinner that was never shown.
        if (refreshMenuItem != null) {
            //Hide the progress indicator
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }


    // The runnable used to update the track progress
    private Runnable progressUpdater = new Runnable() {
        // Each run updates the seek bar and time, or only the time when no seek bar is cached.
        // While the service plays it posts itself again 1000 ms later, so the chain ends once
        // playback stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    //Update again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }

                //Update again in 1 second
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    // The blinker that flashes the time display while paused
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                // Each tick switches the time view between visible and invisible and flips blinkOn
                // for the next tick.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    //// END AUDIO SPECIFIC METHODS --------------------------------------------------------------
}
