/*
 * Shows one station's playlist in a list, with play, pause and stop controls. It drives playback
 * through a bound AudioService, uses an AudioCacheService for downloads, and listens for local
 * broadcasts from the audio service, the ringtone service and Radio97589_PlaylistManager. The
 * playlist is either built directly from resource arrays or loaded and expanded by the playlist
 * manager service; those results return as broadcasts that replace `playlist` and hand it to the
 * audio service. onStart binds the service and registers the receivers, and onStop undoes both,
 * while auto-play waits until a playlist and a bound service both exist. Context-menu actions lead
 * to the track-info dialogs (ids 2 and 3), to a permission flow for setting sounds that is tracked
 * by pendingPermRequest and pendingPermArg, and to cache downloads.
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter listeners, so
 * list taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio97589 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means not yet resolved, and onCreate then fills it from
     * StationNames.getDefaultId. The station name it selects becomes the share text whenever no
     * track description can be built.
     */
    int fallbackStringId = -1;
    /**
     * Holds the vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from
     * the live dialog, and onPrepareDialog scrolls back to it when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it feed the sections of dialog 2. showTrackInfo fills them,
     * and they survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so after recreation onCreate treats track info as requested.
     */
    AudioItem pendingItem;
    /**
     * Holds the running info task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a stream URI against this value. When they are equal, the stream is
     * not queried and an empty info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * Holds the primary swatch colour, which is painted as the background of the controls area.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle. It is kept across recreation, and the receivers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set when the bind connects and cleared in onDestroy. Every use checks it for null, because
     * commands can only be sent while it is set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True when the track arrays must be expanded through the playlist manager. It selects the
     * load, save and reload paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once on a fresh launch that did not come from a notification.
     * Whichever of refreshList or the service connection first has both a playlist and the service
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only when refreshAvailable is true; it is null when the menu has
     * no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records that a progress spinner was asked for before the menu item existed.
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh entry stays in the options menu.
     */
    private boolean refreshAvailable;
    /**
     * True while dialog 2 should be visible. It is cleared by the dialog's OK button and by
     * cancelling, and saved so the dialog state survives recreation.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission; -1 means nothing
     * is pending.
     */
    private int pendingPermRequest = -1;
    /**
     * Track index that goes with pendingPermRequest; -1 means nothing is pending. Each permission
     * path resets both values when it ends.
     */
    private int pendingPermArg = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of one already showing instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Initial text colour for the controls; applyToolbarColor replaces it during onCreate.
     */
    private int toolbarColorValue = -536870913;
    /**
     * Accent derived from toolbarColorValue by applyToolbarColor.
     */
    private int toolbarAccent = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. Together with
     * audioBound it stops onStart from binding twice and tells onStop to unbind.
     */
    private boolean bindRequested = false;
    /**
     * With the values given here, the ringtone, notification and alarm entries are left out of the
     * context menu, while the share entry is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped on every blinker tick, so two ticks make one visible and invisible cycle of the time
     * text.
     */
    private boolean blinkState = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the activity.
     * Info-task failures and results reach the UI through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch; -1 means no request.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef. Every use below still
            // checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Refreshes the UI right away, because the service may already be playing this
            // playlist.
            updatePlaybackUi();
            // When the service is paused on this playlist, stops the blinker that toggles the
            // elapsed-time text.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            // Set playlist for audio service
            if (playlist != null && audioService != null) {
                // This local deliberately shadows the field and holds the service's playlist.
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours with auto-play off.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio97589.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio97589.this.playlist.isSamePlaylist(playlist)) {
                    Radio97589.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play could not run before the bind, because playTrack needs the service. It
                // runs here or in refreshList, whichever first has both a playlist and the
                // service, and the flags are cleared so it happens once. As in refreshList,
                // playback starts only when the service is stopped or paused on another playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused()
                        && !Radio97589.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only audioBound is cleared. bindRequested stays set, so onStart does not bind a
            // second time while this binding is held, and onStop still unbinds.
            audioBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder and marks it bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // mergeAndDeleteCache runs on the shared "audio_cache.dat" before setActiveCache
            // selects this activity's own cache file.
            audioCacheService.mergeAndDeleteCache("audio_cache.dat");
            audioCacheService.setActiveCache("Radio97589_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache handle is dropped together with the connection.
            cacheHandle = null;
        }
    };
    /**
     * Each tick flips the elapsed-time text between visible and invisible, which makes the time
     * blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service position and repaints the seek bar and time text. It reposts itself after
     * 1000 ms only while the service reports playing, so the chain ends by itself on pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting on timeText matters, because onStop removes the callbacks from
                        // that view.
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        // Reachability of the parent screen is decided by the shared checker for "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97589_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the controls stub, the recycler and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores the saved dialog, refresh and status state, reads
     * the auto-play request, then loads or builds the playlist. The service is bound later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        Display display;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97589_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // Swaps the stub for radio_controls. NO_ID leaves the inflated root with the id from
            // its own layout instead of overriding it.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is still null, and the listener is
        // attached only if the view exists.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        // layoutManager is kept in a field for saving and restoring the list position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the fallback station name once.
        if (fallbackStringId == -1) {
            fallbackStringId = StationNames.getDefaultId(this);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            // trackInfoRequested starts as the saved dialog flag. A saved pendingItem also forces
            // it to true, which later selects a playlist max age of 0.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // Read the auto-play request from the launching intent
        boolean fromNotification;
        intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch, so a rotation does not
            // restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Precedence makes this (fromNotification || savedInstanceState != null) ? false : true. A
        // fresh launch from the launcher gives true; a launch from a notification, or any
        // recreation, gives false.
        autoPlayPending = fromNotification || savedInstanceState != null ? false : true;

        // Starts work only when the manager is neither loading nor expanding; otherwise its
        // broadcasts will deliver the result.
        if (!Radio97589_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97589_track_types, R.array.Radio97589_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                long maxAge;
                // The saved JSON is loaded with a max age of 0 when track info is showing or
                // requested, and with 86400000 ms (24 hours) otherwise. The receiver turns
                // PLAYLIST_NOT_LOADED into expandPlaylist.
                if (trackInfoShowing || trackInfoRequested) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built here from the resource arrays, with
                // the stored shuffle mode and repeat off, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97589/radio_playlist_468639_504518_97589";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio97589_track_files,
                        R.array.Radio97589_track_titles,
                        R.array.Radio97589_track_descriptions,
                        R.array.Radio97589_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh launch while the manager is busy, only the expandability and refresh
            // flags are computed. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97589_track_types, R.array.Radio97589_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio97589_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adHolder);

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * A primaryColor of -1 means no swatch colour, so the controls background is left unchanged.
     * The swatch toolbar colour, or -1 for the theme colour, then tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchToolbarColor) {
        LinearLayout topArea;
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            topArea = (LinearLayout) findViewById(R.id.music_controls);
            if (topArea != null) {
                topArea.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchToolbarColor);
    }

    /**
     * Managed dialogs are created once per id and cached; onPrepareDialog runs on every
     * showDialog. Id 2 is the track-info sheet and id 3 is the progress spinner shown during a
     * fetch. removeDialog(3) throws the cached spinner away so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from reporting the
                                // dialog as still showing.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and forgets the item, so a late
                        // result has nothing pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * For id 2, fills each info section from the trackInfo fields. For id 3, starts the fetch, so
     * every showDialog(3) launches a new task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem item;

        if (id == 2) {
            // Nothing is filled unless the flag is set and the view has been inflated.
            if (!trackInfoShowing || trackInfoView == null) {
                return;
            }
            TextView text;
            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // A null or empty title shows the track_has_no_title text.
                text.setText(
                        trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }

            View heading = null;
            View line = null;

            // Each section's heading, divider and text are shown together only when the value is
            // non-empty. For example, an empty trackInfoArtist hides all three artist views. The
            // album, year, trackInfoShoutcast and description sections below follow the same
            // pattern.
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description has been laid out;
                    // until then the scroll view has no height to scroll within.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            item = pendingItem;
            if (item != null) {
                // A live stream is queried only when its URI differs from lastBadHtml. Otherwise
                // an empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        // The callback is given the item so the fetched data can be matched to it.
                        StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    FileTrackInfoCallback fileCallback = new FileTrackInfoCallback(this, item);
                    String url;
                    // Asset paths are prefixed with the playlist folder when that is non-empty.
                    // For example, folder "F" and uri "a.mp3" open "F/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        pendingTask = assetTask;
                        try {
                            url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(url)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFailure(this, item));
                            }
                        }
                    } else {
                        // Any other file is read from its URI.
                        FileInfoTask fileTask = new FileInfoTask(fileCallback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }

                }
            } else if (uiHandler != null) {
                uiHandler.post(new TrackInfoFailureToast(this));
            }
        }
    }

    /**
     * Pins share to the action bar with its icon, or removes it. Refresh is kept only when
     * refreshAvailable is true, and a spinner asked for before this call is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved first, because expansion replaces the playlist and
                // refreshList restores that position.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                // Builds the share text. First comes the service's now-playing text, unless it is
                // empty or equals no_track, followed by a space and the current item's URI when
                // that is shareable. Without a service track, the local current item is described
                // instead. When all of this is empty, the station name is used.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track == null || track.length() <= 0 || track.equals(Radio97589.this.getString(R.string.no_track))) {
                        message = "";
                    } else {
                        message = Radio97589.this.getString(R.string.listening_to, track);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeItem(audioItem);
                }
                if (message.length() == 0) {
                    message = Radio97589.this.getString(R.string.listening_to, StationNames.getName(this, fallbackStringId));
                }
                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent2);
                result = true;
                break;
            }
            // Only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // result stays false here, so the base class also sees the item.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Stop goes to the service as its stop action through startService.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed, the
     * stored type and index resume setSoundWithPermission; otherwise both are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermArg != -1) {
                    setSoundWithPermission(pendingPermRequest, pendingPermArg);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog flags, fetched info and status are all saved. The scroll offset is read from the
     * live dialog only while it is showing; otherwise the previous value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View trackInfoLayout;
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            trackInfoLayout = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoLayout != null) {
                trackInfoScrollY = trackInfoLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause, so the next refreshList can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Re-reads the player type, binds the audio service once, and registers the three local
     * receivers. Each receiver is registered only while its field is null, so a repeated onStart
     * does not register it twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service
            // if it is not running, and the connection then reaches onServiceConnected.
            Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for notifications from Audio Service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for notifications from Ringtone Service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register to receive notifications from playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches up the UI when the service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again once the base class reports a delayed load.
        super.onDelayedAdLoad();

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adHolder);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The empty body means nothing happens when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds the
     * service and unregisters every receiver. It then drops cached views, stops the progress
     * ticker and clears the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is still saving or expanding.
        if (playlistExpandable) {
            if (!Radio97589_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bound or still connecting service is unbound. Both flags are reset so the next
        // onStart binds again.
        if (audioBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With titleText null, updatePlaybackUi sets the title from the service again after the
        // next start. The seek bar is looked up afresh in the Stopped state.
        titleText = null;
        seekBar = null;
        if (timeText != null) {
            // Removes the 1-second progress chain posted on this view.
            timeText.removeCallbacks(progressRunnable);
        }
        hideRefreshAction();
    }

    /**
     * Cancels any fetch and forgets the pending item, stops the blinker and drops the service
     * reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Create the context menu for the specified track
     *
     * @param menu          The context menu
     * @param itemIndex     The index of the track in the playlist
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a selection is made from a context menu
     *
     * @param menuItem      The selected item
     *
     * @return              True if the item was handled else false
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        switch (group) {
            case 1:
                // With write-settings access, the sound is set directly. Otherwise
                // requestWriteSettings stores the type and index, and onActivityResult resumes the
                // flow after request 50. Groups 2 and 3 work the same way.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                        break;
                    } else {
                        requestWriteSettings(1, id);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                        break;
                    } else {
                        requestWriteSettings(2, id);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                        break;
                    } else {
                        requestWriteSettings(3, id);
                        break;
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // An empty description falls back to the station name.
                            String text = Radio97589.this.describeItem(item);
                            if (text.length() == 0) {
                                text = Radio97589.this.getString(R.string.listening_to, StationNames.getName(this, fallbackStringId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // fetch for it.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and then plays it. A PLAY intent carrying the track index,
            // player type, playlist id, manager prefix and title is wrapped in a pending intent,
            // together with a pending intent that loads the saved JSON, and the cache service
            // fires it after the download. Live streams and items that cannot be downloaded are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each pending intent gets a new request code from IdGenerator, so one
                        // does not match and replace another built from an equal intent.
                        int requestCode = IdGenerator.next();

                        Playlist tempPlaylist = playlist;

                        String title = item.title;
                        Intent play = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", id);
                        play.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            play.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        play.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97589_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }
                        intent = Radio97589_PlaylistManager.buildLoadIntent(this, "Radio97589_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, PendingIntent.FLAG_IMMUTABLE);
                        play.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent afterDownloadPendingIntent = PendingIntent.getService(this, requestCode, play, PendingIntent.FLAG_IMMUTABLE);
                        if (afterDownloadPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the auto-play pending intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, afterDownloadPendingIntent);
                            } else {
                                intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", afterDownloadPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads the track only, with no auto-play; live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.uri);
                        } else {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses and group 17 stops, but only when the service is on this playlist
            // and the chosen track is the current one.
            case 16:
            case 17:
                if (audioService != null && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(group == 16 ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the stored progress of the track to 0. If it is the track currently playing,
            // the service's playback is reset too. The list is redrawn only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through a bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Groups that are handled return true even when their guard skipped the action.
        return true;
    }

    /**
     * Creates the adapter on the first call and swaps the playlist on later ones, then restores
     * the saved scroll position. Auto-play runs once when the service is bound. For example, with
     * autoPlayTrack 2 and a stopped service, track 2 plays and both flags clear; if the service is
     * busy with this playlist, nothing plays but the flags still clear.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97589));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto play selected track if required
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * When the menu item exists, the spinner is shown now; otherwise refreshPending records it for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean activate = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            activate = false;
        }
        refreshPending = activate;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Hands the manager a playlist built with this activity's path, automatic expand mode, the
     * stored shuffle mode and repeat off, then asks it to expand the track arrays and save the
     * result to the JSON file. The receiver's PLAYLIST_EXPANDED branch reads the result back
     * through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97589_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97589/radio_playlist_468639_504518_97589";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97589_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97589_track_files);
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97589_track_titles);
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97589_track_descriptions);
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97589_track_types);

        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97589_playlist.json");
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshAction();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.action.SAVE", null, this, Radio97589_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97589_playlist.json");

        // The playlist is handed over through a static setter before the SAVE intent is started,
        // so the service can read it when it runs.
        Radio97589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The outcome arrives in the receiver's PLAYLIST_LOADED or PLAYLIST_NOT_LOADED branch, and the
     * second one expands the playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.action.LOAD", null, this, Radio97589_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97589_playlist.json");
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * -1 takes the text colour of the toolbar theme, and is skipped when that theme attribute
     * resolves to 0; any other value is used as given. The accent is derived from the same theme,
     * with that colour as its default. Play, pause and stop are tinted with SRC_IN, and the title
     * and time text take the colour.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarColorValue = newColor;
        }

        toolbarAccent = toolbarColorValue;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColorValue);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(toolbarColorValue);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(toolbarColorValue);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the service is bound, a playlist exists and the service holds the same playlist.
     * It does not check whether anything is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result;

        if (audioService == null) {
            result = false;
        } else if (playlist == null) {
            result = false;
        } else {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Marks the index as current, then looks the item up through the adapter, so nothing plays
     * without an adapter or service. The service receives the playlist and a PLAY intent with the
     * index. Clearing titleText makes updatePlaybackUi take the new title from the service. If the
     * service is not bound, the same intent is used to bind it again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        Intent playIntent;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleText = null;
                if (!audioBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Scrolls the list to the position saved by {@link #saveListPosition()}.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        int index;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first visible list position together with the playlist's
     * player state and current track.
     */
    private void saveListPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int index;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is completely visible; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates the track title, elapsed time and play/pause buttons from the
     * audio service when it is playing this playlist.
     */
    private void updatePlaybackUi() {

        int position;

        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeText != null) {
                            // Removing the callbacks before posting keeps exactly one progress
                            // chain running.
                            timeText.removeCallbacks(progressRunnable);
                            timeText.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Called when a playlist item is clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Set the status text to the new value
     *
     * @param message       The new status text
     */
    private void setTrackTitle(String message) {
        // statusText is stored even when the view is missing, so it is still saved and restored.
        statusText = message;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(message);
        }
    }

    private void setTimeText(String message) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(message);
        }
    }

    /**
     * Set the play and pause buttons to visible/hidden
     *
     * @param pause         If set to `true` the pause button is visible, if
     *                      `false`, the play button is visible.
     */
    private void updatePlayPauseButtons(boolean pause) {
        // The pause button shows only when playing is requested and the service is on this
        // playlist. For example, pause=true while another playlist plays still shows the play
        // button.
        boolean pauseActive = pause && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
     * Pause and stop send the service actions. Prev and next go to the service when it holds this
     * playlist; otherwise they move the local index and redraw. The indicators toggle shuffle and
     * repeat.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playIndex);
                startIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles against the stored mode from getPlaylistMode, not against the
            // playlist field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it counts
            // as OFF and moves to ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the "listening to" text for the specified item.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Set the sound from the selected audio item.
     *
     * @param soundId       The index of the track in the playlist
     * @param type          The type of sound to set:
     *                      <ul>
     *                      <li>1 = Ringtone</li>
     *                      <li>2 = Notification</li>
     *                      <li>4 = Alarm</li>
     *                      </ul>
     */
    private void setSoundFromItem(int soundId, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(soundId)) {
                    item = playlist.getItem(soundId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores type 1 and the index before checking storage permission, so the result callback can
     * find them. The request code equals pendingPermRequest, which is 1, and
     * onRequestPermissionsResult picks it up. With permission already granted, the ringtone is set
     * at once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int soundId) {
        pendingPermRequest = 1;
        pendingPermArg = soundId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive asks for the permission; negative, or any other button, clears
                        // the pending state.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97589.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
            }
        } else {
            setSoundFromItem(soundId, 1);
            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    /**
     * Same flow as the ringtone case, but with request and sound type 2.
     */
    private void setNotificationWithPermission(int soundId) {
        pendingPermRequest = 2;
        pendingPermArg = soundId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97589.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
            }
        } else {
            setSoundFromItem(soundId, 2);
            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    /**
     * Same flow with request code 3, but it finishes with sound type 4, which is the alarm value
     * that setSoundFromItem and getSoundTypeName accept.
     */
    private void setAlarmWithPermission(int soundId) {
        pendingPermRequest = 3;
        pendingPermArg = soundId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97589.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
            }
        } else {
            setSoundFromItem(soundId, 4);
            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    /**
     * Sets a sound after checking the storage permission.
     *
     * @param type          1 = Ringtone, 2 = Notification, 3 = Alarm
     * @param argument      The index of the track in the playlist
     */
    private void setSoundWithPermission(int type, int argument) {
        switch (type) {
            case 1:
                setRingtoneWithPermission(argument);
                break;
            case 2:
                setNotificationWithPermission(argument);
                break;
            case 3:
                setAlarmWithPermission(argument);
                break;
            default:
                pendingPermRequest = -1;
                pendingPermArg = -1;
                break;
        }
    }

    /**
     * Stores the type and index, then asks the user. Positive opens the system write-settings
     * screen for this package as request 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int type, int argument) {
        pendingPermRequest = type;
        pendingPermArg = argument;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                        break;
                    default:
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or missing storage makes this false.
     */
    private static boolean isStorageMounted() {
        boolean result;

        String state = Environment.getExternalStorageState();
        result = Environment.MEDIA_MOUNTED.equals(state);

        return result;
    }

    /**
     * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        boolean result;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Accepts 1, 2 and 4; any other type, such as 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameId);
    }

    /**
     * A named preferences file shared by the audio screens, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, stores its name
     * under "PLAYLIST_MODE" and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and the local playlist directly; the name
     * is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are skipped.
     */
    private void showToast(String message) {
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

    /**
     * The stored name wins; valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode. Without a stored value, it falls back to the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * With nothing stored, the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String stored = getAudioPreferences().getString("REPEAT_MODE", null);
        return stored != null ? Playlist.RepeatMode.valueOf(stored) : Playlist.RepeatMode.OFF;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 come from the permission helpers, and a grant sets the stored track with code 3
     * mapped to sound type 4. An empty grantResults array counts as denied. The pending state is
     * cleared after every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermArg = -1;
    }

    /**
     * For an expandable playlist, refreshes the ads and resyncs with the manager. Status EXPANDED
     * expands again, SAVED loads the JSON with a 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus status;
            AdManager.refresh();
            status = Radio97589_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * service's current track selected when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // The playlist field already holds newPlaylist in both callers, so equality skips
                // the index search and only the state is copied.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists where
     * getItemPath points.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED sets the
     * buttons, blinker, progress and title for each state, then redraws the list. POSITION_CHANGED
     * moves the time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or unknown.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.start();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.start();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped: {
                        // The seek bar is looked up here, in the Stopped state.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.start();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Any title other than no_track is blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        // Do nothing
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while stopped becomes "",
                // unless the current title is already no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the playlist with the manager's,
     * apply the stored repeat mode and the chosen shuffle mode, sync it into the service and
     * redraw. NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the replacement: true when the service has no playlist or
                // holds the same one as the old local playlist. Only then is the new playlist
                // forced into the service.
                boolean currentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        currentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // If the manager has a current playlist, it replaces the local one with the stored
                // repeat mode and the chosen shuffle mode.
                Playlist loadedPlaylist = Radio97589_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again straight away; the expanded branch skips
                    // this, because its expansion was asked to save after expanding.
                    savePlaylist();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        currentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97589_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden after any expansion, including one that produced no
                // playlist.
                hideRefreshAction();
            } else if ("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97589.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * False for null or for a URI equal to lastBadHtml, so only a new URI is fetched.
     */
    private boolean isNewBadHtml(String html) {
        boolean result;
        if (html == null || html.equals(lastBadHtml)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * May be called from a fetch callback, so the pending state is cleared at once and the UI work
     * is posted. The spinner is removed first, then dialog 2 is filled and shown. Artist, album
     * and year are blanked, the description comes from the item, and the scroll resets.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        final AudioItem selectedItem = item;
        final TrackInfo2 selectedInfo = info;

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String text;
                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as empty.
                    if (selectedInfo != null && selectedInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title is placed below the item title after a blank line. For
                        // example, "Station" and "Song" give "Station", an empty line, then
                        // "Song".
                        if (selectedInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title + newLine + newLine + selectedInfo.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }
                        // A non-zero status shows online. The lines that follow give current and
                        // unique listeners, peak, maximum and bitrate.
                        text  = "" + getString(selectedInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        text += getString(R.string.metadata_current_listeners, selectedInfo.currentListeners, selectedInfo.uniqueListeners) + newLine;
                        text += getString(R.string.metadata_peak_listeners, selectedInfo.peakListeners) + newLine;
                        text += getString(R.string.metadata_max_listeners, selectedInfo.maxListeners) + newLine;
                        text += getString(R.string.metadata_bitrate, selectedInfo.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Runs in the background and brings each playlist item's cache record in line with the files
     * and the service state. It returns whether anything changed, and onPostExecute redraws the
     * list on the main thread. owner must be set before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97589 owner;

        @Override
        protected Object doInBackground(Object[] arrobject) {
            String url;
            Playlist localPlaylist = owner.playlist;
            boolean dataChanged = false;

            if (localPlaylist != null && owner.audioCacheService != null) {
                // Both network checks are read once per run and applied to every item.
                boolean wifi = NetworkState.isCachingAllowed();
                boolean auto = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item counts as current.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A completed entry is marked incomplete unless caching is allowed
                                // and its file exists. A DOWNLOADED entry becomes completed when
                                // both hold, and is reset to NONE otherwise.
                                if (cacheItem.completed) {
                                    if (!(wifi && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCompleted(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With downloads allowed, QUEUED items that can be downloaded and
                                // are not live streams are requested. A PLAYING or STREAMING
                                // record that is not the service's current item becomes STOPPED.
                                if (auto && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run.
                    int itemCount = owner.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (owner.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    if (!(wifi && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCompleted(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean dataChanged = (Boolean) object;

            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!this.isCancelled() && dataChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
