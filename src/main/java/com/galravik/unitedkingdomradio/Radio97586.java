/*
 * Shows a radio playlist and drives playback through a bound AudioService. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Radio97586_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Playback state, position
 * and now-playing text arrive through AudioServiceReceiver. User actions become intents sent to
 * the service, and the activity keeps its own Playlist in step with the service's copy;
 * isPlayingPlaylist decides whether service updates apply to this screen. The binding and
 * receivers are made in onStart and undone in onStop, and a progress dialog (id 3) fetches data
 * for a details dialog (id 2) whose content survives recreation through the saved instance state.
 */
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
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate, and as the
 * row click and context menu listener for the PlaylistAdapter that refreshPlaylistView creates
 * with this activity passed in for each listener role.
 */
public class Radio97586 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean m_isForwardedActivity = true;
    /**
     * Starts at -1, which onCreate replaces with StationNames.getDefaultId; the value is later
     * given to StationNames.getName to name the station when a share has no other text.
     */
    int accentColor = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about this activity.
     */
    private static AndromoActivity.ParentChecker m_parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Together with pendingTrackIndex, records a set-as-sound request across the write settings
     * screen and the runtime permission prompt; -1 in either means nothing is pending, and each
     * end path of those flows resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced on each onStart by the value read through PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private Toast toast = null;
    /**
     * Both toolbar colors are recomputed by applyToolbarColor, which onCreate calls, so these
     * starting values only last until then.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * serviceBound turns true once playerConnection connects, while bindRequested turns true as
     * soon as bindService is called; onStop unbinds when either is set, which also covers a bind
     * that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the handling in onContextItemSelected;
     * with these starting values only share is offered among the four sound and share actions.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True while the track details dialog (id 2) is meant to be on screen; its OK and cancel
     * handlers clear it, and it is saved so the details come back after recreation.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private Radio97586.AudioServiceReceiver audioServiceReceiver;
    private Radio97586.SetRingtoneReceiver setRingtoneReceiver;
    private Radio97586.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio97586.CacheSyncTask cacheTask;
    private CacheHandle cacheBinding;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold the content of the details dialog; they are
     * filled before showDialog(2), saved in onSaveInstanceState, restored in onCreate and applied
     * by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while the details of this item are being fetched behind the progress dialog
     * (id 3); it is saved as GettingTrackInfo so that, when the progress dialog is prepared again
     * after recreation, the lookup can run again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled with interruption in onDestroy and when the progress
     * dialog is cancelled, and cleared whenever a lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the last stream uri whose lookup failed in a remembered way; isNewHtml returns false
     * for it, so asking again for that stream opens the details with empty stream info instead of
     * fetching.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is obtained through Radio97586_PlaylistManager (load, expand, save)
     * rather than built at once from the resource arrays; onRestart and onStop only talk to the
     * manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification; consumed, whether or not
     * playback starts, once both a playlist and the service are available, by refreshPlaylistView
     * or onServiceConnected.
     */
    private boolean autoPlayPending;
    private SeekBar seekBar;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean shareMenuVisible = true;
    private int toolbarColor;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the thread that built the activity; task callbacks use it to run their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh launch; -1 means none,
     * and the value goes back to -1 after its single use.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding made in onStart or playTrack and reconciles the activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the result of get() is null-checked
            // before each use below.
            Radio97586.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio97586.this.serviceBound = true;
            // Draws the controls from the service's current state before any playlist change, so a
            // screen opened during playback shows it at once.
            Radio97586.this.updatePlaybackUi();
            // A paused playback of this playlist starts the blinker, which makes the time display
            // flash.
            if(Radio97586.this.audioService != null && Radio97586.this.isPlayingPlaylist() && Radio97586.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio97586.this.blinker != null) {
                Radio97586.this.blinker.start();
            }

            // Runs only when this activity already has a playlist; otherwise refreshPlaylistView
            // performs the same auto-play step after the playlist arrives.
            if(Radio97586.this.playlist != null && Radio97586.this.audioService != null) {
                Playlist servicePlaylist = Radio97586.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio97586.this.audioService.setPlaylist(Radio97586.this.playlist);
                    Radio97586.this.audioService.playerType = 3;
                    Radio97586.this.audioService.setAutoPlay(false);
                } else if(Radio97586.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already plays this same playlist, its instance is adopted
                    // because it carries the live current index and state, and the adapter is
                    // pointed at it so the rows show that state. A service playing another
                    // playlist is left untouched.
                    Radio97586.this.playlist = servicePlaylist;
                    Radio97586.this.audioService.playerType = 3;
                    Radio97586.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio97586.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // canStart is true when the service is stopped, or paused on a different playlist.
                // A pause on this very playlist gives false, so auto-play does not override the
                // user's paused session.
                boolean isCurrent = Radio97586.this.playlist.isSamePlaylist(Radio97586.this.audioService.getPlaylist());
                boolean canStart = Radio97586.this.audioService.isStopped() || Radio97586.this.audioService.isPaused() && !isCurrent;
                // An explicit AutoPlayTrack index wins over the default start at track 0, and both
                // requests are cleared even when canStart is false, so auto-play is tried only
                // once.
                if(Radio97586.this.autoPlayTrack >= 0) {
                    if(canStart) {
                        Radio97586.this.playTrack(Radio97586.this.autoPlayTrack);
                    }
                    Radio97586.this.autoPlayTrack = -1;
                    Radio97586.this.autoPlayPending = false;
                } else if(Radio97586.this.autoPlayPending) {
                    if(canStart) {
                        Radio97586.this.playTrack(0);
                    }
                    Radio97586.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio97586.this.serviceBound = false;
        }
    };
    /**
     * The cache service and its binding state; context menu actions and CacheSyncTask call it
     * directly when it is set and otherwise fall back to intents or skip the step.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connection, marks audio_cache.dat as the active cache before handing the screen-named
     * cache file to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio97586.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio97586.this.cacheBound = true;
            Radio97586.this.audioCacheService.setActiveCache("audio_cache.dat");
            Radio97586.this.audioCacheService.mergeAndDeleteCache("Radio97586_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio97586.this.cacheBound = false;
            // cacheBinding is dropped along with the flag when the connection is lost.
            Radio97586.this.cacheBinding = null;
        }
    };
    private boolean titleVisible = false;
    /**
     * Each tick sets the time view visible when titleVisible is true and invisible otherwise, then
     * flips the flag. Starting from false the ticks give invisible, visible, invisible, and so on;
     * every caller that stops it sets the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio97586.this.currentTimeView != null) {
                Radio97586.this.currentTimeView.setVisibility(Radio97586.this.titleVisible?View.VISIBLE:View.INVISIBLE);
                Radio97586.this.titleVisible = !Radio97586.this.titleVisible;
            }

        }
    });
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and shown again by onCreate.
     */
    private String statusText;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, with the fixed
        // key material.
        return m_parentChecker.isReachable(this, "material");
    }

    /**
     * Treats a missing TelephonyManager as phone-capable; otherwise a phone type of 0, the
     * platform's PHONE_TYPE_NONE, means no phone. The result hides the ringtone menu entry and
     * refuses ringtone requests in setAsSound.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony =  (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != 0;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio97586_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Wires the controls and the list, restores saved dialog and menu state, then gets the
     * playlist either from the manager or by building it from resources; auto-play waits until
     * both the playlist and the service are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because onStart registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio97586_activity_title);
        // The controls are inflated into the stub. View.NO_ID keeps the id declared by the
        // inflated layout instead of replacing it.
        ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            // If inflating the controls layout yields nothing, the stub is hidden.
            if(inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; each may be missing from the layout, so
        // every use is null-checked.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager, which saveListPosition reads and
        // restoreListPosition scrolls.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only the -1 starting value is replaced.
        if(this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultId(this);
        }

        // This local is true when a details fetch was in progress at save time, while the field
        // records whether the details dialog itself was up; either one changes the playlist load
        // below.
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once so the title does not come back empty after
            // rotation.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // The AutoPlayTrack extra counts only on a fresh launch; after recreation the same
            // intent would otherwise start that track again.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh launches auto-play track 0 unless they came from the notification; recreated
        // activities never auto-play.
        this.autoPlayPending = savedInstanceState == null && !autoPlay;
        // When the manager is idle, this screen decides how to get the playlist; when it is busy,
        // its pending result arrives later through PlaylistManagerReceiver.
        if(!Radio97586_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97586_track_types, R.array.Radio97586_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Loads the saved playlist JSON with a maximum age of 86,400,000 ms, that is 24
                // hours, or with 0 when either details flag is set; the answer comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo?86400000L:0L);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays, with the saved shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97586/radio_playlist_468639_504518_97586";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio97586_track_files, R.array.Radio97586_track_titles, R.array.Radio97586_track_descriptions, R.array.Radio97586_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start only recomputes the expandability flags; on
            // recreation the restored ones stay.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97586_track_types, R.array.Radio97586_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Shows the spinner for an expansion already under way; before the menu exists this
            // only sets startProgressWhenReady.
            if(Radio97586_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded in displayRotation.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take its colors from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Stores the list scroll position and the playlist state each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each optional section shown or hidden as a
     * unit; dialog 3 starts the lookup for trackInfoItem and ends by removing itself and showing
     * dialog 2 or an error.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            // trackInfoView is set by onCreateDialog(2), so the fields are applied only after that
            // dialog has been built.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text view that are shown or hidden together, depending on whether the
                // string is non-empty.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before that would use the old content height.
                            // trackInfoScrollY is 0 for new content and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio97586.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3) {
            // Needs trackInfoItem to be set before showDialog(3), as onContextItemSelected does
            // for the track info entry.
            final AudioItem item;
            item = this.trackInfoItem;
            if(item != null) {
                // Live streams fetch stream status; any other item reads tags from its asset or
                // file.
                if(item.type.isLiveStream()) {
                    // A uri that failed before is not fetched again; the details open with
                    // TrackInfo2.empty(), showing only the station title and description.
                    if(!this.isNewHtml(item.uri)) {
                        this.showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    // Stored again so onSaveInstanceState still sees the item while the lookup
                    // runs.
                    this.trackInfoItem = item;
                    final StreamInfoTask.ResolveListener streamInfoListener1 = new StreamInfoTask.ResolveListener() {
                        @Override
                        public void onResolved(TrackInfo2 streamInfo) {
                            Radio97586.this.showTrackInfo(item, streamInfo);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only these two codes remember the uri, so other failures let the
                            // next request for the same stream fetch again.
                            if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
                                Radio97586.this.lastBadHtml = url;
                            // The lookup ends with the error toast.
                            Radio97586.this.trackInfoTask = null;
                            Radio97586.this.trackInfoItem = null;
                            new Radio97586ToastTask(Radio97586.this).run();
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener1);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[] {item.uri});
                } else {
                    this.trackInfoItem = item;
                    // Tag results for files and assets come back through this callback.
                    final TrackInfoCallback taskListener1 = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            // The fetch state is cleared at once, and the dialog swap is posted to
                            // the handler's thread.
                            Radio97586.this.trackInfoTask = null;
                            Radio97586.this.trackInfoItem = null;
                            if(Radio97586.this.handler != null) {
                                Radio97586.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio97586.this.removeDialog(3);
                                        // The tag title is used when non-empty, otherwise the
                                        // item's own title; with no tags at all, artist, album and
                                        // year become empty strings.
                                        Radio97586.this.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0?tags.title:item.title;
                                        Radio97586.this.trackInfoArtist = tags != null?tags.artist:"";
                                        Radio97586.this.trackInfoAlbum = tags != null?tags.album:"";
                                        Radio97586.this.trackInfoYear = tags != null?tags.year:"";
                                        Radio97586.this.trackInfoShoutcast = "";
                                        Radio97586.this.trackInfoDescription = item.description;
                                        Radio97586.this.trackInfoScrollY = 0;
                                        Radio97586.this.showingTrackInfo = true;
                                        Radio97586.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through AssetManager.openFd, prefixed by the playlist
                    // folder when it is non-empty: folder music and uri a.mp3 give music/a.mp3.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener1);
                        this.trackInfoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder)?playlistFolder + "/" + assetName:assetName;
                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    } else {
                        // Any other item passes its uri to FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(taskListener1);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the handler's thread.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio97586.this.removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    /**
     * Clears the fetch state, then builds the dialog on the handler's thread. Only a result that
     * is not the TrackInfo2.empty() object counts as real data. With a song title the dialog title
     * is station title, blank line, song title, e.g. "Station\n\nArtist - Song".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
        // Clearing both fields here ends the fetch state before the posted work runs.
        trackInfoTask = null;
        trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio97586.this.removeDialog(3);
                    String shoutcast;
                    // The comparison is by identity, so only results other than the shared empty
                    // object are treated as data.
                    if(streamInfo != null && streamInfo != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        Radio97586.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0?item.title + sep + sep + streamInfo.getSongTitle():item.title;
                        // The shoutcast section lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        shoutcast = Radio97586.this.getString(streamInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + sep + Radio97586.this.getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + sep + Radio97586.this.getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(streamInfo.peakListeners)}) + sep + Radio97586.this.getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(streamInfo.maxListeners)}) + sep + Radio97586.this.getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(streamInfo.bitrate)});
                    } else {
                        Radio97586.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio97586.this.trackInfoShoutcast = shoutcast;
                    // Stream info replaces any tag fields, so artist, album and year are blanked.
                    Radio97586.this.trackInfoArtist = "";
                    Radio97586.this.trackInfoAlbum = "";
                    Radio97586.this.trackInfoYear = "";
                    Radio97586.this.trackInfoDescription = item.description;
                    Radio97586.this.trackInfoScrollY = 0;
                    Radio97586.this.showingTrackInfo = true;
                    Radio97586.this.showDialog(2);
                    Radio97586.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Cancels a running lookup with interruption and drops the service and item references before
     * the base class destroys the activity.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Overridden with an empty body, so the base class handling is not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys here must match those read back in onCreate; GettingTrackInfo is written only while a
     * fetch runs, and the scroll offset is read live only while the details dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the activity is recreated for a configuration change; onPause later clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, refreshes ads and asks the manager again based on its status:
     * EXPANDED means expand again, SAVED means reload the JSON with the 24-hour maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97586_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Reads the player type, binds to AudioService once, registers three local receivers and
     * refreshes the controls; onStop undoes each step, so the two calls must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is pending or connected. The START action
        // carries PLAYER_TYPE 3, the same value the activity writes into audioService.playerType.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent1 = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent1.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent1, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, so repeated onStart calls do
        // not register twice.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter2.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter2.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter2.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio97586.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter2);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter1.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio97586.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter1);
            }
        }

        if(this.playlistManagerReceiver == null) {
            // The manager broadcasts load, expansion and save results and errors, which
            // PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio97586.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels
     * background work, unbinds, unregisters every receiver and stops the updater, the blinker and
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio97586_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A completed or pending binding is undone; bindRequested is reset with it so onStart
        // binds again.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping trackTitleView makes the next updatePlaybackUi set the title again from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;
        if(this.currentTimeView != null) {
            // Removes the pending progress updater so it does not run while stopped.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A dominantColor of -1 leaves the controls background alone; contentColor goes to
     * applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int contentColor) {
        if(dominantColor != -1) {
            this.toolbarColor = dominantColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(contentColor);
    }

    /**
     * Each entry uses its action as group id and the row position as item id, and
     * onContextItemSelected reads both back. Invalid positions get an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device.
            if(this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Takes the icon color from the toolbar theme's text color when given -1, else uses the given
     * color; the tint is the theme accent with the icon color as fallback. The icon color goes as
     * SRC_IN filters to play, pause and stop and as text color to the title and time.
     */
    private void applyToolbarColor(int dominantColor) {
        if(dominantColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.toolbarIconColor = dominantColor;
        }

        this.toolbarTintColor = this.toolbarIconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarIconColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.toolbarIconColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.toolbarIconColor);
        }

        ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The share item is shown as an action when allowed and removed otherwise; the refresh item is
     * kept only when needRefreshAction is true, and a spinner requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Dialog 2 shows track details from a layout kept in trackInfoView for onPrepareDialog; dialog
     * 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio97586.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Radio97586.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if(Radio97586.this.trackInfoTask != null) {
                            Radio97586.this.trackInfoTask.cancel(true);
                            Radio97586.this.trackInfoTask = null;
                            // Removing the dialog makes the next showDialog(3) build it fresh.
                            Radio97586.this.trackInfoItem = null;
                            Radio97586.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Returns true for handled items; the shuffle items leave retval false, so they also reach the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent sendIntent;
        boolean retval = false;
        String shareText;
        switch(item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                retval = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service: its now-playing text, unless empty or the
                // no_track string, wrapped in listening_to, followed by a space and the shareable
                // uri. For now-playing X and uri U this gives listening_to(X), a space, then U.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    shareText = "";
                    String sharedTitle = this.audioService.getNowPlayingText();
                    if(sharedTitle != null && sharedTitle.length() > 0 && !sharedTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] {sharedTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the playlist's current item is described by
                    // buildShareText; with neither, the text stays empty.
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                } else {
                    shareText = "";
                }

                // Empty text falls back to listening_to with the station name.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] {StationNames.getName(this, this.accentColor)});
                }

                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                retval = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes through the service's own stop action and class.
            case R.id.stop:
                if(this.audioService != null) {
                    sendIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(sendIntent);
                }
                retval = true;
                break;
            default:
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Returns radio_event.
     */
    private static String getEventPrefix() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Publishes a playlist built from the path and current settings, with no tracks added here, as
     * the manager's current playlist, then asks the manager to expand it from the resource arrays
     * and save the result. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97586_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97586/radio_playlist_468639_504518_97586";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio97586_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97586_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97586_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97586_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97586_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97586_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * With the refresh item available, its action view becomes the progress layout; otherwise
     * startProgressWhenReady defers the spinner to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the action view and any deferred start.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the bound service plays this playlist. Sets the title only when
     * trackTitleView is null, shows the position or 0:00 when it is -1 or there is no track,
     * restarts the one-second updater while playing, and switches play and pause.
     */
    void updatePlaybackUi() {
        if(this.audioService != null && isPlayingPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                if(seekPosition != -1) {
                    this.setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    this.setCurrentTime("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps at most one pending updater from this call.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Asks the manager to load the saved JSON if it is not older than maxAgeMilliSecs.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.action.LOAD", null, this, Radio97586_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97586_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * Publishes this.playlist as the manager's current playlist before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.action.SAVE", null, this, Radio97586_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97586_playlist.json");
        Radio97586_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Looks up the time view lazily and ignores the call when the layout has none.
     */
    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service's
     * playlist is this one, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean buttonsVisible = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(buttonsVisible) {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(buttonsVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
     * previous and next go to the service when it plays this playlist, else only move the local
     * cursor and redraw; the indicators cycle shuffle and repeat modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            Intent skipIntent;
            Intent actionIntent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null?playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
            } else if(viewId == R.id.prev) {
                // isPlayingPlaylist is true only with a bound service, so audioService is non-null
                // in this branch.
                if(this.isPlayingPlaylist()) {
                    skipIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(skipIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    actionIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the
                // cycle starts as if OFF.
                Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(currentMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 need write
     * settings access and then storage permission, 4 shares, 6 fetches details, 11 to 13 and 19
     * work on the download cache, 14 to 18 control playback. Handled groups return true even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent intent = null;
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneAllowed) {
                        // Write settings access comes first; the storage permission step follows
                        // in setSoundWithPermission, either now or after the settings screen
                        // returns.
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        if(this.playlist != null) {
                            AudioItem audio = this.playlist.getItem(position);
                            if(audio != null) {
                                String shareText = this.buildShareText(audio);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[] {StationNames.getName(this, this.accentColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if(audio != null) {
                            // onPrepareDialog(3) reads trackInfoItem to start the lookup, so it is
                            // set before the dialog is shown.
                            this.trackInfoItem = audio;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        // Download and play applies only to downloadable items that are not live
                        // streams.
                        if(audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so a
                            // later request is not matched to an earlier one with equal intents.
                            int playRequest = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String titleExtra = audio.title;
                            Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97586_PlaylistManager.getPrefix());
                            if(titleExtra != null && !titleExtra.isEmpty()) {
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", titleExtra);
                            }

                            // The play request also carries the playlist id, the manager prefix
                            // and a pending LOAD intent for the saved JSON file.
                            Intent loadIntent = Radio97586_PlaylistManager.createLoadIntent(this, "Radio97586_playlist.json");
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequest, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if(playPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the pending
                                // play intent starts it.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(audio.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audio.uri);
                                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if(audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audio.uri);
                            } else {
                                intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if(audio != null) {
                            this.audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service is playing.
                        if(samePlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(samePlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean wasReset = false;
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // For the current track, playback is reset and, with the cache bound, its
                        // stored progress goes to 0; for other rows only the progress is reset,
                        // which needs the cache service. The list is redrawn only if something was
                        // reset.
                        if(samePlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }

                            wasReset = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            wasReset = true;
                        }

                        if(wasReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if(audio != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audio.uri);
                            } else {
                                intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audio.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Before API 23 writing system settings needs no special grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Request code 50 comes from requestWriteSettings; if access is now granted and a request is
     * pending it continues to the storage permission step, and if access is still missing the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks storage, playlist, index, that the item is not a live stream and that a ringtone goes
     * to a phone-capable device, with a toast for each failure; otherwise SetRingtoneService gets
     * the item, the playlist folder and the sound type. soundType must be 1, 2 or 4, the values
     * getSoundName accepts.
     */
    private void setAsSound(int position, int soundType) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position)?this.playlist.getItem(position):null;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {this.getSoundName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.isPhoneCapable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {this.getSoundName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
    	int res;
        switch(soundType) {
            case 1:
            	res = R.string.ringtone;
            	break;
            case 2:
            	res = R.string.notification_sound;
            	break;
            case 4:
            	res = R.string.alarm_sound;
            	break;
        	default:
        		throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        
        return this.getString(res);
    }

    /**
     * Moves the local cursor, then, if the adapter has an item there and audioService is set,
     * hands the playlist to the service and sends PLAY with the index. When serviceBound is false,
     * as after a disconnect, it binds with the same intent and returns, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(position):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing trackTitleView makes updatePlaybackUi write the new track's title.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }

    }

    /**
     * Precedence is the saved preference, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A saved value must name a ShuffleMode constant, as valueOf throws
     * IllegalArgumentException otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if(savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads only the saved preference, defaulting to OFF; unlike getPlaylistMode it does not
     * consult the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the mode into this playlist and into the service's playlist, which may be the same
     * object, and commits it synchronously to preferences; a non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the mode through the service setter and to the local playlist, then persists it the
     * same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Modes live in a private file named after AudioActivity, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A single Toast is reused, so repeated toggles change its text instead of creating new
     * toasts; empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the scroll position,
     * then runs the same one-time auto-play step as onServiceConnected. Without both playlist and
     * service, the pending auto-play values stay for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio97586));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Nothing to start when neither an explicit track nor a default auto-play is
                // pending.
                if(!this.autoPlayPending) {
                    return;
                }

                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * Records the text in statusText even when no title view exists, so it can be saved and shown
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Stores the request first so the permission callbacks can finish it. The storage permission
     * request code is the menu sound type (1, 2 or 3), and onRequestPermissionsResult maps 3 to
     * the alarm type 4. A checkSelfPermission result other than PERMISSION_GRANTED means not
     * granted.
     */
    private void setSoundWithPermission(int soundType, int position) {
        this.pendingPermissionType = soundType;
        this.pendingTrackIndex = position;
        // Without storage permission the request goes through the rationale dialog or straight to
        // the system prompt, and onRequestPermissionsResult finishes it.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Declining drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio97586.this.pendingPermissionType = -1;
                                Radio97586.this.pendingTrackIndex = -1;
                                break;
                            // The pending type doubles as the request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97586.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio97586.this.pendingPermissionType);
                                break;
                            default:
                                Radio97586.this.pendingPermissionType = -1;
                                Radio97586.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Radio97586.this.pendingPermissionType = -1;
                        Radio97586.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The menu sound type is used as the request code.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Menu type 3 (alarm) maps to sound type 4
            switch(soundType) {
                case 1:
                    this.setAsSound(position, 1);
                    break;
                case 2:
                    this.setAsSound(position, 2);
                    break;
                case 3:
                    this.setAsSound(position, 4);
                    break;
                default:
                    break;
            }

            // The request finished here, so the pending fields are cleared.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * True only when the service is bound, this activity has a playlist and the service holds the
     * same playlist; service broadcasts and the previous and next buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks that the cached
     * file exists.
     */
    private boolean isLocalFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's current track. If
     * the service holds a different playlist, nothing is handed over. Otherwise the index comes
     * from the service's playlist when it still points at the service's current item, else the
     * item is searched in the loaded list by item, then by uri; a valid index and the playback
     * state are copied before the handover.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if(this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds this exact instance, the index search is skipped.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int indexInCurrent = servicePlaylist.getCurrentIndex();
                    if(indexInCurrent == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexInCurrent), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            indexInCurrent = loadedPlaylist.indexOf(currentItem);
                            if(indexInCurrent == -1) {
                                indexInCurrent = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexInCurrent = -1;
                        }
                    }

                    if(loadedPlaylist.isValidIndex(indexInCurrent)) {
                        loadedPlaylist.setCurrentIndex(indexInCurrent);
                    }
                }

                loadedPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the menu sound types, with 3 mapping to the alarm type 4. An
     * empty grantResults, as when the prompt is dismissed, counts as denied. The pending fields
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request, explains why, and on OK opens the system screen for this package's write
     * settings access with request code 50; declining or cancelling drops the request.
     */
    private void requestWriteSettings(int soundType, int position) {
        this.pendingPermissionType = soundType;
        this.pendingTrackIndex = position;
        String permission = this.getString(R.string.write_settings_permission_request);
        this.showPermissionRationale(permission, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio97586.this.pendingPermissionType = -1;
                        Radio97586.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        Radio97586.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio97586.this.pendingPermissionType = -1;
                        Radio97586.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                Radio97586.this.pendingPermissionType = -1;
                Radio97586.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener onCancel) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(onCancel).create().show();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False for null or for the uri that last failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Scrolls to the saved listIndex from this activity's preferences, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, then appends the uri
     * when shareable. For example "Song", artist "A", year "2000" gives "Song (A, 2000)". An empty
     * title shares just the uri. A non-empty result is wrapped in listening_to; no title and no
     * uri give "".
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators go only between present parts: album B and year 1999 without an
                // artist give Song (B, 1999).
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                title = "";
                String link = item.uri;
                if(link != null && link.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return title.length() > 0 ? this.getString(R.string.listening_to, new Object[] {title}) : "";
    }

    /**
     * Matches the ringtone success and error actions without acting on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Its onReceive ignores the intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns manager broadcasts into screen updates: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playNow;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // A loaded playlist always gets the current repeat and shuffle preferences, is
            // synced with the service, shown, then saved again.
            if("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// playNow is decided before this.playlist is replaced: true when the service is
            	// bound and has no playlist or holds one matching the current playlist. A service
            	// playing another playlist gives false.
            	playNow = true;
                if(Radio97586.this.audioService == null || Radio97586.this.audioService.getPlaylist() != null && !Radio97586.this.audioService.getPlaylist().isSamePlaylist(Radio97586.this.playlist)) {
                	playNow = false;
                }
                
                repeatMode = Radio97586.this.getRepeatMode();
                shuffleMode = Radio97586.this.getPlaylistMode();
                // A null result from the manager leaves the screen unchanged.
                loadedPlaylist = Radio97586_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    Radio97586.this.playlist = loadedPlaylist;
                    Radio97586.this.playlist.repeatMode = repeatMode;
                    Radio97586.this.playlist.shuffleMode = shuffleMode;
                    Radio97586.this.syncWithServicePlaylist(Radio97586.this.playlist);
                    Radio97586.this.refreshPlaylistView();
                    // Only loaded playlists are saved from here; the expand request already asked
                    // the manager to save.
                    Radio97586.this.savePlaylist();
                    
                    // playNow being true implies a bound service, so the loaded playlist is handed
                    // over even when syncWithServicePlaylist returned early.
                    if (playNow) {
                    	Radio97586.this.audioService.setPlaylist(Radio97586.this.playlist);
                    	Radio97586.this.audioService.playerType = 3;
                    }

                    Radio97586.this.updatePlaybackUi();
                    if(Radio97586.this.audioService != null && Radio97586.this.isPlayingPlaylist() && Radio97586.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio97586.this.blinker != null) {
                        Radio97586.this.blinker.start();
                    }
                }
            } else if("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist triggers a fresh expansion.
                Radio97586.this.expandPlaylist();
            } else if("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	playNow = true;
                if(Radio97586.this.audioService == null || Radio97586.this.audioService.getPlaylist() != null && !Radio97586.this.audioService.getPlaylist().isSamePlaylist(Radio97586.this.playlist)) {
                	playNow = false;
                }
                
        		repeatMode = Radio97586.this.getRepeatMode();
                shuffleMode = Radio97586.this.getPlaylistMode();
                loadedPlaylist = Radio97586_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    Radio97586.this.playlist = loadedPlaylist;
                    Radio97586.this.playlist.repeatMode = repeatMode;
                    Radio97586.this.playlist.shuffleMode = shuffleMode;
                    Radio97586.this.syncWithServicePlaylist(Radio97586.this.playlist);
                    Radio97586.this.refreshPlaylistView();
                    
                    if (playNow) {
                    	Radio97586.this.audioService.setPlaylist(Radio97586.this.playlist);
                    	Radio97586.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                Radio97586.this.stopRefreshAnimation();
            } else if("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.galravik.unitedkingdomradio.Radio97586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus err = PlaylistStatus.valueOf(status);
                    switch(err) {
                        case ERROR_EXPANDING:
                            Radio97586.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist, then updates buttons, title,
     * time and blinker from the state, position, text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio97586.this.isPlayingPlaylist()) {
                return;
            }

            if("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Playing stops the blinker and leaves the time visible; Paused starts it;
                    // Stopped and Preparing reset the seek bar and the time to 0:00.
                    case Playing:
                        Radio97586.this.updatePlaybackUi();
                        Radio97586.this.updatePlayButtons(true);
                        if(Radio97586.this.blinker != null && Radio97586.this.currentTimeView != null) {
                            Radio97586.this.blinker.stop();
                            Radio97586.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio97586.this.updatePlayButtons(false);
                        if(Radio97586.this.blinker != null) {
                            Radio97586.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        if(Radio97586.this.seekBar == null) {
                            Radio97586.this.seekBar = (SeekBar)Radio97586.this.findViewById(R.id.seekbar);
                        }

                        if(Radio97586.this.seekBar != null) {
                            Radio97586.this.seekBar.setProgress(0);
                        }

                        Radio97586.this.setCurrentTime("0:00");
                        Radio97586.this.updatePlayButtons(false);
                        if(Radio97586.this.blinker != null && Radio97586.this.currentTimeView != null) {
                            Radio97586.this.blinker.stop();
                            Radio97586.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop a real title is cleared, while the no_track text is kept.
                        if(Radio97586.this.statusText != null && !Radio97586.this.statusText.equals(Radio97586.this.getString(R.string.no_track))) {
                            Radio97586.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(Radio97586.this.audioService != null) {
                            Radio97586.this.setTrackTitle(Radio97586.this.audioService.getNowPlayingText());
                        }

                        Radio97586.this.updatePlayButtons(true);
                        if(Radio97586.this.blinker != null && Radio97586.this.currentTimeView != null) {
                            Radio97586.this.blinker.stop();
                            Radio97586.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio97586.this.seekBar != null) {
                            Radio97586.this.seekBar.setProgress(0);
                        }

                        Radio97586.this.setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they show the new state.
                RecyclerView.Adapter adapter = Radio97586.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives both the seek bar, when present, and the time text; it
                // is 0 when absent.
                if(Radio97586.this.seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    Radio97586.this.seekBar.setProgress(position);
                    Radio97586.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    Radio97586.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; when the service is stopped and a real title is
                // already shown, the new text is blanked instead.
                if(text != null && text.length() != 0) {
                    if(Radio97586.this.audioService != null && Radio97586.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(Radio97586.this.statusText != null && !Radio97586.this.statusText.equals(Radio97586.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = Radio97586.this.getString(R.string.no_track);
                }

                Radio97586.this.setTrackTitle(text);
            } else if("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title.
                String msg = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if(msg != null) {
                    Radio97586.this.setTrackTitle(msg);
                }
            }

        }
    }

    /**
     * Runs once a second while the service is playing: shows the position, or 0:00 when it is -1,
     * and reposts itself on the seek bar or on the time view; once playback stops it is not
     * reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio97586.this.audioService != null) {
                int seekPosition;
                if(Radio97586.this.seekBar != null) {
                    seekPosition = Radio97586.this.audioService.getPosition();
                    if(seekPosition != -1) {
                        Radio97586.this.seekBar.setProgress(seekPosition);
                        Radio97586.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        Radio97586.this.seekBar.setProgress(seekPosition);
                        Radio97586.this.setCurrentTime("0:00");
                    }

                    if(Radio97586.this.audioService.isPlaying()) {
                        Radio97586.this.seekBar.postDelayed(Radio97586.this.progressUpdater, 1000L);
                    }
                } else {
                    seekPosition = Radio97586.this.audioService.getPosition();
                    if(seekPosition != -1) {
                        Radio97586.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        Radio97586.this.setCurrentTime("0:00");
                    }

                    if(Radio97586.this.audioService.isPlaying()) {
                        Radio97586.this.currentTimeView.postDelayed(Radio97586.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, stopping early when cancelled, and returns whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97586 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean allowCache = NetworkState.isCachingAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty(),
                    // and the playback marking below is skipped for every item.
                    AudioItem currentAudioItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = this.activity.playlist.size();

                    for(int i = 0; i < length && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentAudioItem);
                            if(this.activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A completed record whose file is missing, or whose caching is no
                                // longer allowed, is marked not completed; a DOWNLOADED record
                                // becomes completed when its file is present and caching is
                                // allowed, else goes back to NONE.
                                if(cacheItem.completed) {
                                    if(!(allowCache && this.activity.isLocalFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(allowCache && this.activity.isLocalFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed;
                                // PLAYING or STREAMING records of items that are not the service's
                                // current track become STOPPED.
                                if(allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while playing, or PAUSED while paused.
                            if(playingThisList && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int length = this.activity.playlist.size();

                    for(int i = 0; i < length && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.completed) {
                                    if(!(allowCache && this.activity.isLocalFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(allowCache && this.activity.isLocalFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                if(this.activity.audioCacheService != null) {
                    ;
                }

            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object bool) {
            Boolean changed = (Boolean)bool;
            // The list is redrawn only when the task was not cancelled and something changed.
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

}
