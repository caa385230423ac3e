/*
 * Shows a radio station's playlist in a RecyclerView and drives its playback through AudioService,
 * keeping the list, the play and pause buttons, the time text and the title in step with that
 * service. onCreate either builds the playlist from resource arrays or asks
 * Radio97554_PlaylistManager to load it, expanding it when no saved copy loads. The manager's
 * answers arrive as local broadcasts that replace the playlist field and hand it to the service.
 * onStart binds AudioService and registers three receivers; onServiceConnected then reconciles the
 * activity's playlist with the service's and may start playback once, and onStop undoes the
 * binding and registrations. A row's context menu offers track info, ringtone, share and download
 * actions; track info is fetched in the background and shown through managed dialogs whose state
 * survives recreation in the instance Bundle.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps and menus come back here with the row's playlist index. Most
 * playback requests reach AudioService as startService intents built from the service's own action
 * strings, while the bound instance is used for direct reads and for setPlaylist.
 */
public class Radio97554 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ringtone types passed to SetRingtoneService
    private static final int RINGTONE = 1;
    /**
     * Together with RINGTONE these are the only type codes getRingtoneTypeName accepts; any other
     * value makes it throw IllegalArgumentException.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;

    // permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are stored in permissionRequestCode and used as the requestCode of the storage
     * permission request, so onRequestPermissionsResult maps them back to ringtone types by
     * switch: REQUEST_ALARM is 3 but the ALARM type is 4, so the two sets of numbers cannot be
     * used in place of each other.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GET_TRACK_INFO is the indeterminate progress dialog whose onPrepareDialog starts the
     * lookup; DIALOG_TRACK_INFO shows the result once the lookup has filled the trackInfo fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // context menu groups
    private static final int ID_RINGTONE_MENU = 1;
    /**
     * A context menu item's group id picks the action in onContextItemSelected and its item id
     * carries the playlist row index, so one index travels from onCreateItemContextMenu to the
     * handler. Group 15, which has no constant, is handled like ID_PLAY_MENU.
     */
    private static final int ID_NOTIFICATION_MENU = 2;
    private static final int ID_ALARM_MENU = 3;
    private static final int ID_SHARE_MENU = 4;
    private static final int ID_TRACK_INFO_MENU = 6;
    private static final int ID_DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int ID_DOWNLOAD_MENU = 12;
    private static final int ID_CANCEL_MENU = 13;
    private static final int ID_PLAY_MENU = 14;
    private static final int ID_PAUSE_MENU = 16;
    private static final int ID_STOP_MENU = 17;
    private static final int ID_RESET_PROGRESS_MENU = 18;
    private static final int ID_DELETE_CACHE_MENU = 19;

    /**
     * Written into audioService.playerType and sent as the PLAYER_TYPE extra each time this
     * activity gives its playlist to the service or starts it.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; passed to loadPlaylist as the maximum age of
     * a saved playlist.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; 50 keeps it
     * apart from the permission request codes 1 to 3.
     */
    private static final int SET_RINGTONE_REQUEST = 50;

    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and both share actions
     * use it for the station-name fallback text.
     */
    int stationId = -1;     // station id
    private static boolean enabled = true;
    private View trackInfoView;
    /**
     * permissionRequestCode holds a REQUEST_* code and permissionRequestType holds the playlist
     * row index, despite its name; both are -1 when no ringtone request is pending and are reset
     * whenever a dialog is declined or a result arrives.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Mirrors whatever setTitleText last showed; it is saved in the instance state and compared
     * with R.string.no_track to decide whether a stopped player may blank the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the previous
     * toast instead of queuing another one.
     */
    private Toast statusToast = null;
    /**
     * 0xdfffffff is ARGB white at alpha 0xdf (223 of 255); applyToolbarTheme replaces both colours
     * from the toolbar theme or the swatch.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private int swatchColor;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarted is set as soon as
     * a bind is requested; onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind still waiting for its connection is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Static, so all instances of this activity share the one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;

    // track info stuff
    private CacheSyncTask cacheTask;
    /**
     * The trackInfo fields hold the dialog contents; the lookup callbacks write them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a lookup is pending; onCreate treats a restored one as pending and then
     * reloads the playlist with maximum age 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup failed; isNewHtml compares against it so
     * that stream is not queried again until some later stream lookup succeeds. volatile makes a
     * write in one thread visible to reads in others.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first place able to
     * play, refreshPlaylistAdapter or onServiceConnected, clears it.
     */
    private boolean autoPlayOnStart;
    private CacheHandle cacheRequest;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for playlists that
     * can be expanded.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private boolean titleVisible = false;

    /**
     * Created during field initialisation, so it posts to the thread that constructs the activity;
     * the track info callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
     * means none.
     */
    private int autoPlayIndex = -1;


    /**
     * Builds "title (artist, album, year)", leaving out missing parts. For example, title "Song"
     * with artist "A" and year "1999" gives "Song (A, 1999)". With no title the URL is used
     * instead. A non-empty result is wrapped in R.string.listening_to; a null track, or one with
     * neither title nor URL, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem track) {    // might be null

        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                nowPlayingText = title;
                // Each branch adds ", " only between parts that exist, so no part is preceded or
                // followed by a stray comma: title "Song" with only album "B" gives "Song (B)",
                // and with album "B" and year "1999" gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    // title (artist, album, year)

                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        // artist
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            // artist, album
                            nowPlayingText += ", " + album;
                            if (hasYear) {
                                // artist, album, year
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                // artist, year
                                nowPlayingText += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            // album
                            nowPlayingText += album;
                            if (hasYear) {
                                // + year
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                // + year
                                nowPlayingText += year;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }
                // append url
                if (track.hasShareableUri()) {
                    // The space is added only when text precedes the URI; the title is non-empty
                    // on this path, so "Song (A)" becomes "Song (A) " followed by the URI.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            } else {
                // otherwise return url
                String url = track.uri;
                // A track with neither title nor URI leaves the text empty, and the return below
                // then yields "" rather than wrapping it in listening_to.
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = track.uri;
                }
            }
        }

        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }


    /**
     * Bound in onStart and playTrack. On connect it takes the service instance from the binder,
     * refreshes the controls, reconciles the playlists and performs any pending autoplay;
     * disconnecting only clears serviceBound and leaves audioService as it was.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's serviceRef can give null, so audioService may still be null below even
            // though serviceBound is set; each later step tests it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs first so the title, time and buttons show what the service is already doing,
            // for example after a rotation during playback.
            updatePlaybackUi();

            // A service paused on this playlist keeps a steady time display instead of a blinking
            // one.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            // A service holding no playlist takes this one with autoplay off. A service holding
            // the same playlist passes its instance to the activity and the adapter, so all three
            // share one current index and state. A different playlist is left alone, so whatever
            // else is playing is not interrupted.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track index from the launching intent wins over autoPlayOnStart.
                // Both are cleared afterwards so a later rebind, for example after onStop and
                // onStart, does not start playback again. As in refreshPlaylistAdapter,
                // playback starts only on a stopped service, or one paused on another playlist.
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !matching);
                // matching is computed after the handover above, so when the service had no
                // playlist it now matches and canStart rests on isStopped alone. For example,
                // AutoPlayTrack 2 with a service paused on another playlist calls playTrack(2) and
                // clears both flags.
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };


    /**
     * On connect it stores the cache service, selects "audio_cache.dat" as the active cache and
     * then merges this activity's "Radio97554_cache.dat" into it through mergeAndDeleteCache.
     * Disconnecting drops cacheRequest together with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97554_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };


    /**
     * Each tick sets the time view's visibility from titleVisible and then flips it, so the view
     * alternates: false gives INVISIBLE and the next tick, now with true, gives VISIBLE. The
     * playback-state broadcasts start and stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                int visibility = View.INVISIBLE;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });


    // this runnable checks the audio service for the current position and updates the views
    // and reruns itself as long as the player is playing
    private Runnable progressUpdater = new Runnable() {
        // getPosition returns -1 when there is no position; the bar then receives -1 and the text
        // "0:00". The runnable reposts itself after 1000 ms only while isPlaying is true, so
        // pausing or stopping ends the loop; updatePlaybackUi starts it and onStop removes pending
        // posts from both views.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        // set time to current time
                        String currentTime = TimeFormatter.format(currentPosition);
                        setTimeText(currentTime);
                    } else {
                        seekBar.setProgress(currentPosition);
                        // set text to "0:00"
                        setTimeText("0:00");
                    }
                    // rerun after 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No seek bar
                    int currentPosition = audioService.getPosition();
                    // Without a seek bar the same steps drive only the text, and the repost goes
                    // through timeCurrentView.
                    if (currentPosition != -1) {
                        // set time to current time
                        String currentTime = TimeFormatter.format(currentPosition);
                        setTimeText(currentTime);
                    } else {
                        // set text to "0:00"
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Registered on the LocalBroadcastManager in onStart and unregistered in onStop. Every
     * broadcast is dropped unless the bound service holds this activity's playlist, so another
     * playlist's events leave these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                    // While preparing, the title shows the service's now-playing text, the pause
                    // button appears and the time blinks at "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // change play pause button to pause
                        updatePlayPauseButtons(true);
                        // start blinking the time
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // set time text to "0:00"
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // start blinking the time
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing switches back to the play button and stops the blinking.
                    case Paused:
                        // change pause button to play
                        updatePlayPauseButtons(false);
                        // stop blinking the time
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    case Stopped:
                        // change seekBar to zero
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again before resetting; a
                            // layout without a seek bar changes only the text.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // set time text to "0:00"
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // start blinking the time
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title so the time is readable, unless the title shows
                        // the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                }
                // this will update the now playing indicator (if it is visible)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Notifying the adapter lets the rows redraw their now-playing indicator after any
                // state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is absent and is formatted by
                // TimeFormatter whether or not a seek bar exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                } else {
                    // no seek bar
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    // set time text
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // new text
                String nowPlayingText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If stopped and the status is no_track, keep that text.
                    // Otherwise show nothing so the user can see the time.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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
                // nothing to do
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }


    /**
     * Handles Radio97554_PlaylistManager's replies. The playlist does not travel in the intent; it
     * is read from the manager's static getCurrentPlaylist, so each handler takes whatever the
     * manager holds at that moment.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; a service holding no playlist also counts as active.
                boolean playlistIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored repeat and shuffle modes replace the loaded playlist's own, so the
                // user's last choice carries over a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();  // stored repeat mode
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();     // get track shuffle order

                Playlist loadedPlaylist = Radio97554_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist copies the service's current index and state into the new
                    // playlist before the adapter redraws, and the result is then saved back
                    // through the manager.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt through the manager, which
                // also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();  // stored repeat mode
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder(); // get current mode

                Playlist expandedPlaylist = Radio97554_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    // This could be a new playlist so the adapter should be updated too
                    refreshPlaylistAdapter();
                    // If this is the active playlist then update the service with the new track list
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Runs even when the manager held no playlist, so the spinner stops in both cases.
                stopRefreshProgress();
            } else if ("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name PlaylistStatus lacks; only ERROR_EXPANDING
                    // stops the spinner, other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }


    // Aligns the new playlist's current track and playback state with the audio service.
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service holding no playlist
        // simply receives the new one below.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist equals the activity's current one, index matching is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service holding a different playlist is left untouched: the return also
                    // skips setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it points at the service's current item;
                    // otherwise that item is searched in the new playlist, first as an item and
                    // then by URI. For example, a service index of -1 with the current item at row
                    // 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // index matching was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }


    /**
     * Posted to the handler after a failed lookup; it removes the progress dialog unless the
     * activity is finishing.
     */
    final class TrackInfoError implements Runnable {
        final Radio97554 activity;
        final AudioItem audioItem;

        TrackInfoError(Radio97554 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            if (!activity.isFinishing()) {
                if (activity.handler != null) {
                    activity.removeDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        }
    }

    /**
     * Posted when the progress dialog opened with no item to look up, and removes it the same way.
     */
    final class NoTrackRunnable implements Runnable {
        final Radio97554 activity;

        NoTrackRunnable(Radio97554 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (!activity.isFinishing()) {
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
            }
        }
    }

    /**
     * Receives the tags read from a file or asset. Success fills the trackInfo fields and swaps
     * the progress dialog for the info dialog; failure posts TrackInfoError.
     */
    final class FileResolveListener implements TrackInfoCallback {
        final Radio97554 activity;
        final AudioItem audioItem;

        FileResolveListener(Radio97554 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo tags) {
            // No tags (the file could not be read) is the lookup's error.
            if (tags == null) {
                onError();
                return;
            }
            // The tags fill the dialog as TrackInfoDialogCallback does.
            activity.trackInfoTask = null;
            // Clearing the pending task and item first stops onSaveInstanceState from saving the
            // lookup as still in progress.
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            // The title and description come from the playlist entry and artist, album and year
            // from the tags; the stream statistics section is blanked.
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // showingTrackInfo is set before showDialog because onPrepareDialog fills the views
            // only when it is true.
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        /**
         * Also reached for null tags from onTrackInfo.
         */
        public void onError() {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            if (!activity.isFinishing()) {
                if (activity.handler != null) {
                    activity.handler.post(new TrackInfoError(activity, audioItem));
                }
            }
        }
    }


    /**
     * Receives a live stream's metadata lookup result. Both outcomes go through showTrackInfo, a
     * failure with TrackInfo2.empty() so the dialog still opens with the item's own title and
     * description.
     */
    final class StreamResolveListener implements StreamInfoTask.ResolveListener {
        final Radio97554 activity;
        final AudioItem audioItem;

        StreamResolveListener(Radio97554 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onResolved(final TrackInfo2 data) {
            // A success forgets the remembered failure, so the previously failing stream may be
            // queried again.
            activity.lastBadHtml = null;
            activity.showTrackInfo(audioItem, data);
        }

        @Override
        public void onError(String url, int code) {
            // remember the bad stream so it is not queried again
            activity.lastBadHtml = audioItem.uri;
            activity.showTrackInfo(audioItem, TrackInfo2.empty());
        }
    }


    /**
     * Clears the pending lookup at once, then does the dialog work through the handler. Artist,
     * album and year are blanked because stream results fill only the title and the statistics
     * section.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackInfo2 finalTrackInfo = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String title;
                    // Lines are joined with the platform line separator.
                    String newline = System.getProperty("line.separator");
                    String online;
                    // Compared by reference: only a result that is not the object
                    // TrackInfo2.empty() returns is read as metadata.
                    if ((finalTrackInfo != null) && (finalTrackInfo != TrackInfo2.empty())) {
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Station", a blank line, then "Song".
                        if (finalTrackInfo.getSongTitle().length() > 0) {
                            title = finalItem.title + newline + newline + finalTrackInfo.getSongTitle();
                        } else {
                            title = finalItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online; listener
                        // counts, peak, maximum and bitrate follow, giving five lines in all.
                        String status = getString(finalTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, finalTrackInfo.currentListeners, finalTrackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, finalTrackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, finalTrackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, finalTrackInfo.bitrate);
                        online = status + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
                    } else {
                        title = finalItem.title;
                        online = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = online;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog was removed at the top of run, so only the info dialog
                    // remains.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }


    /**
     * True for a non-null URI that differs from lastBadHtml; with nothing remembered every
     * non-null URI counts as new, and a null URI does not.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }


    /**
     * Remembers the request and asks the user to allow modifying system settings. OK opens the
     * system screen for this package, whose result returns through onActivityResult with
     * SET_RINGTONE_REQUEST and retries; Cancel, any other button or dismissing the dialog clears
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionRequestType = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS exists from API 23;
                                // callers reach this only when canWriteSettings is false, which
                                // happens only on those versions.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                Radio97554.this.startActivityForResult(intent, SET_RINGTONE_REQUEST);
                                break;
                            // remove requests
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }


    /**
     * One listener serves both buttons, so each listener switches on the button value it receives
     * to tell OK from Cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio97554.this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Stores the request first so a later permission result can find the row. Without storage
     * permission it either explains and then asks, or asks directly with the type as the request
     * code; with the permission it sets the sound at once and clears the request.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionRequestType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block this thread waiting
                // for the user's response. After the user sees the explanation, try again to request
                // the permission.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // permissionRequestCode equals type at this point, so both
                                        // request paths use the same request code.
                                        ActivityCompat.requestPermissions(Radio97554.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps request codes to ringtone types: 1 to RINGTONE (1), 2 to NOTIFICATION (2) and 3
            // to ALARM (4).
            switch (type) {
                case REQUEST_RINGTONE:
                    setRingtone(RINGTONE, itemIndex);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(NOTIFICATION, itemIndex);
                    break;
                case REQUEST_ALARM:
                    setRingtone(ALARM, itemIndex);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }


    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds; the answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.action.LOAD", null, this, Radio97554_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97554_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }


    /**
     * Applies the mode to the service for its own commands, to the activity's playlist, and to the
     * shared preferences as the enum name that getRepeatMode reads back with valueOf. commit
     * writes synchronously, so the stored mode is in place before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode); // save for service commands
        }
        if (playlist != null) {
            playlist.repeatMode = mode;     // save for activity commands
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Same pattern for shuffle, except that it changes the service's playlist object directly and
     * stores under "PLAYLIST_MODE" for getPlaybackOrder.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Chooses textColor: -1 reads it from the toolbar theme and any other value is used as given;
     * -1 is also the int value of opaque white (0xFFFFFFFF), so that colour selects the theme
     * path. iconColor starts as textColor and is replaced by the theme's accent colour when the
     * attribute resolves.
     */
    private void applyToolbarTheme(int newPrimaryColor) {

        if (newPrimaryColor == -1) {
            // get the color from the existing toolbar theme
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // An attribute that does not resolve leaves textColor at its previous value.
            if (toolbarThemeResId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                textColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            textColor = newPrimaryColor;
        }

        iconColor = textColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context currentTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            iconColor = ThemeUtils.getAccentColor(currentTheme, textColor);
        }

        // these should be defined in the layout
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with textColor.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base class.
        setContentView(R.layout.audio_main);
    }


    /**
     * Builds the controls, the list and the playlist, and restores saved dialog and status state.
     * The service is bound only later in onStart, so autoplay requests here can only be recorded
     * in fields.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Obtained here because onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97554_activity_title);

        // The radio controls layout is inflated into the stub; NO_ID leaves the inflated root's id
        // as its layout defines it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may already be set, hence the null checks; all three send their clicks to
        // onClick.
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

        // create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get station id this activity is playing
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // restore state if we have it (e.g. on screen rotation)
        boolean isWaitingForTrackInfo = false;
        // A non-null Bundle means recreation; the keys match those written in onSaveInstanceState.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isWaitingForTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // setTitleText also writes statusText back, so the restored text is both shown and
                // kept.
                setTitleText(statusText);
            }
            startProgressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only when there is no saved state, so a rotation does not repeat the launch
            // request.
            autoPlayIndex = (state == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification, or any recreation, turns autoplay off.
        autoPlayOnStart = ((state == null) && (!fromNotification));

        // If the manager is idle the playlist is prepared here; if it is busy, its broadcast will
        // deliver the playlist and only the flags and the spinner are restored.
        if (!Radio97554_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97554_track_types, R.array.Radio97554_track_files);
            if (playlistExpandable) {
                // needRefreshAction makes onCreateOptionsMenu keep the refresh item; the load
                // answer arrives later as a broadcast.
                needRefreshAction = true;
                // reload the playlist if it is older than one day, always when restoring track info
                loadPlaylist(showingTrackInfo || isWaitingForTrackInfo ? 0 : ONE_DAY);
            } else {
                // make a new playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built synchronously from the resource arrays, with repeat
                // off and the stored shuffle order.
                expander.path = "Radio97554/radio_playlist_468639_504518_97554";
                expander = expander.addTracks(this, R.array.Radio97554_track_files, R.array.Radio97554_track_titles, R.array.Radio97554_track_descriptions, R.array.Radio97554_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // The adapter is created right after; audioService is still null in onCreate, so
                // its autoplay branch waits for onServiceConnected.
                playlist = expander.build();
                // create playlist adapter
                refreshPlaylistAdapter();
            }
        } else {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97554_track_types, R.array.Radio97554_track_files);
                // On a fresh start the refresh action follows only whether the playlist is
                // expandable; on recreation the restored flags stand.
                needRefreshAction = playlistExpandable;
            }
            // expanding should have the refresh progress set
            if (Radio97554_PlaylistManager.isExpanding(this)) {
                // Re-shows the spinner for an expansion begun before recreation; without a menu
                // yet it is recorded as pending.
                startRefreshProgress();
            }
        }

        // initialize volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives one of the Surface.ROTATION_ values.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set color of buttons etc.
        applyToolbarTheme(-1);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {

        // -1 means no swatch colour; the control strip background then stays as it was.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(primaryColor);
    }


    /**
     * The shuffle and repeat modes are kept under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        // A fixed file name, unlike the getPreferences file used for the scroll row, which is
        // private to this activity class.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The stored preference wins; without one the activity's playlist, then the service, then
     * SEQUENTIAL supply the mode. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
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


    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        // OFF when nothing is stored; an unknown stored name makes valueOf throw.
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }


    /**
     * Maps the type codes 1, 2 and 4 to localized names for the error toasts.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RINGTONE:
                nameId = R.string.ringtone;
                break;

            case NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }


    /**
     * False without a bound service or a playlist, or when the service holds another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 the permission is granted at install, so the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // you need this permission to set a ringtone
            result = Settings.System.canWrite(Radio97554.this);
        }
        return result;
    }


    private boolean canSetRingtone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only a device reporting PHONE_TYPE_NONE is refused; a missing TelephonyManager counts as
        // able.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream
     * and, for RINGTONE, a phone-capable device. The first failing check shows a long toast;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int type, int itemIndex) {
        if (isExternalStorageMounted()) {
            // use selected item to set ringtone
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // get type string
                        String ringtoneTypeStr = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeStr);
                        Toast.makeText(Radio97554.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // set ringtone
                        boolean allowed = true;
                        // Only the RINGTONE type needs phone support; notification and alarm
                        // sounds pass.
                        if (!canSetRingtone() && (type == RINGTONE)) {
                            allowed = false;
                        }
                        if (allowed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio97554.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio97554.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio97554.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // get type string
            String ringtoneTypeStr = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr);
            Toast.makeText(Radio97554.this, msg, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * On return from the write-settings screen the grant is read from canWriteSettings; resultCode
     * is not consulted. A grant retries the remembered request, which may then also ask for
     * storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (canWriteSettings()) {
                    // we were able to get this permission so we can now set ringtone
                    if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    // the user cancelled so reset variables
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * The request code tells which ringtone type was asked for and permissionRequestType holds the
     * row. A denial or an empty result does nothing, and the stored request is cleared after any
     * code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // retry setting ringtone type
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(RINGTONE, permissionRequestType);
                }
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(NOTIFICATION, permissionRequestType);
                }
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(ALARM, permissionRequestType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }


    /**
     * Returns true for actions handled here; the shuffle items, and the repeat items when there is
     * no playlist, also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingStr = "";
                // The service's text is used only when it has a current track; the no_track
                // placeholder is not shared, though the track's shareable URI still is.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingStr = getString(R.string.listening_to, title);
                    }
                    // append url
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasShareableUri()) {
                        if (nowPlayingStr.length() > 0) {
                            nowPlayingStr += " ";
                        }
                        nowPlayingStr += item2.uri;
                    }
                } else {
                    // Without a service track the text comes from this playlist's current row
                    // through buildNowPlayingText.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingStr = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // if blank then use station name
                if (nowPlayingStr.length() == 0) {
                    // Fallback when neither source gave any text.
                    String stationName = StationNames.getName(this, stationId);
                    nowPlayingStr = getString(R.string.listening_to, stationName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row and playback state before the playlist is rebuilt, so
                // restoreScrollPosition can return to them.
                savePlaybackState(); // save listIndex
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Only reports R.string.no_current_track; the list does not scroll.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // setShuffleMode runs, and returning false sends the item on to super as well.
                handled = false; // allow default processing
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // allow default processing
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Lowercases "Radio", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97554_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Reconciles each playlist row's cache record with the files on disk and with the service's
     * playback, off the main thread, and returns whether any row must be redrawn. Cancellation is
     * checked before each row and again before redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; it has to be set before
         * execute, since doInBackground dereferences it first.
         */
        Radio97554 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false; // the list needs to be redrawn
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With keepCached false every completed or downloaded record counts as removed,
                // whatever is on disk.
                boolean keepCached = NetworkState.isCachingAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                // If the audio service is available use it, otherwise just manually check the cache
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playableItem = (matches ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameTrack(playableItem);

                            // Sync audio cache with views first
                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A completed record stays completed only if caching is allowed,
                                // it has a file name and that file exists; otherwise it is marked
                                // not completed.
                                if (cacheItem.completed) {
                                    // check if the downloaded file is still there
                                    boolean removed = !(keepCached &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (removed) {
                                        activity.audioCacheService.setItemCompleted(url, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not marked completed is restored to
                                    // completed when its file exists and caching is allowed, and
                                    // reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
                                            // file exists, restore to completed
                                            activity.audioCacheService.setItemCompleted(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are sent for download only while downloading is
                                // allowed and the row is a downloadable, non-live item.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // marked as playing but not the active track
                                    if (!matches || !isSameTrack) {
                                        // A row marked playing or streaming that is not the
                                        // service's current track on this playlist becomes
                                        // STOPPED.
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Always sync the audio player state with the cache state and views.
                            if (matches && isSameTrack) {
                                // The service's current row gets its live state, STREAMING or
                                // PLAYING while playing and PAUSED while paused; a stopped service
                                // leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no audio service so there is no active track. Simply check the cache items.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Without a service only file existence matters; continue skips
                                // rows that needed no change so they do not set cacheChanged.
                                if (cacheItem.completed) {
                                    // check if the downloaded file is still there
                                    boolean removed = !(keepCached &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (removed) {
                                        activity.audioCacheService.setItemCompleted(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())) {
                                            // file exists, restore to completed
                                            activity.audioCacheService.setItemCompleted(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed to Boolean and read by onPostExecute on the main thread.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds a playlist with the same path and modes as onCreate uses, publishes it through
     * setCurrentPlaylist before starting the service so the manager finds it, and passes the
     * resource array ids to expand from. SAVE_AFTER_EXPANDING asks the manager to write the JSON
     * file afterwards, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        // We are going to refresh the playlist.
        Intent intent2 = new Intent("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97554_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97554/radio_playlist_468639_504518_97554";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlistToExpand = expander.build();
        Radio97554_PlaylistManager.setCurrentPlaylist(playlistToExpand);     // tell the manager the playlist to expand

        intent2.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97554_track_files);
        intent2.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97554_track_titles);
        intent2.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97554_track_descriptions);
        intent2.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97554_track_types);
        intent2.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97554_playlist.json");
        intent2.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts once the request is sent; stopRefreshProgress runs on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startService(intent2);
        startRefreshProgress();
    }


    /**
     * Creates the adapter once and afterwards swaps its playlist, then restores the saved scroll
     * row. With a service it may also start the launch autoplay under the same rule as
     * onServiceConnected; without one the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // create the adapter if it has not been set
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97554));
        } else {
            // change the playlist to update the views
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the scroll position, otherwise it jumps to the beginning
        restoreScrollPosition();

        // service could be playing if we are rotating
        if ((playlist != null) && (audioService != null)) {

            if (autoPlayIndex >= 0) {
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Returning here leaves autoPlayOnStart false, its value already.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            }
            // Clearing the flag after either branch makes launch autoplay happen at most once.
            autoPlayOnStart = false;
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Start the service
        if (!serviceBound && !serviceStarted) {
            // The flag is set before bindService so a repeated onStart before the connection
            // arrives does not bind twice.
            serviceStarted = true;
            // The START action and player type travel in the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register to receive notifications from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters and nulls it, keeping registrations paired.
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

        // register to receive notifications from the ringtone set service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register to receive notifications from the playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update ui for playback
        updatePlaybackUi();
    }


    /**
     * On returning from the background an expandable playlist is refreshed by the manager's
     * status: EXPANDED re-expands, SAVED reloads if older than a day, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97554_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Uses getPreferences, a file private to this activity class. It stores the first fully
     * visible row, 0 when there is none (NO_POSITION is -1), plus the playback state name and the
     * current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // save playlist list index
        savePlaybackState();
        // Cleared here after being set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }


    /**
     * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent2 = new Intent("com.galravik.unitedkingdomradio.Radio97554.PlaylistManager.action.SAVE", null, this, Radio97554_PlaylistManager.class);
        intent2.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97554_playlist.json");
        Radio97554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent2);
    }


    /**
     * Replaces the refresh icon with the refresh_progress layout; without a menu item the request
     * is kept in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        startProgressPending = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
        } else {
            startProgressPending = true;
        }
    }


    /**
     * Restores the icon and drops any pending request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }


    /**
     * Writes the keys onCreate reads. "GettingTrackInfo" is put only while a lookup is pending,
     * and the scroll offset is read from the open dialog's scroll view so the description reopens
     * at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Acts only when the service holds this playlist. Time and buttons are refreshed; the title is
     * taken from the service only when trackTitleView is null, as it is after playTrack or onStop
     * cleared it.
     */
    private void updatePlaybackUi() {
        // ensure the service is still available
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // set the title to the current track
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        // set time to current time
                        String currentTime = TimeFormatter.format(currentPosition);
                        setTimeText(currentTime);
                    } else {
                        // set text to "0:00"
                        setTimeText("0:00");
                    }
                    // start the progress updater (e.g. for rotation)
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing first keeps at most one pending updater, however often this
                            // runs.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    // set text to "0:00"
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }


    private void updatePlayPauseButtons(boolean playing) {

        // A service playing another playlist leaves the play button shown; exactly one of play and
        // pause is visible afterwards when both views exist.
        playing &= isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (playing) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int visibility = View.GONE;
            if (playing) {
                visibility = View.VISIBLE;
            }
            pauseButton.setVisibility(visibility);
        }
    }


    private void setTitleText(String title) {

        // statusText is set even when the view is missing, so saved state still carries the text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * The time view is found on first use and then reused.
     */
    private void setTimeText(String title) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(title);
        }
    }


    /**
     * Sets the current row, hands the whole playlist to the service with autoplay off, and starts
     * playback through a PLAY intent carrying the row index. The item is read through the adapter,
     * so nothing plays when no adapter exists or the row has no item.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = ((adapter != null) ? adapter.getItem(trackIndex) : null);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling trackTitleView makes the next updatePlaybackUi fetch the title from the
            // service.
            trackTitleView = null;
            // If not yet bound, the same intent binds the service and onServiceConnected refreshes
            // the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    private static boolean enableSeekBar() {
        return false;
    }


    @Override
    public void onItemClick(int index) {
        // Negative rows, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * Item ids carry the row index and group ids the action for onContextItemSelected. Only valid
     * rows get a menu; each action depends on its enabled flag, and the ringtone item also on a
     * device able to set ringtones.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ID_TRACK_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(ID_RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ID_NOTIFICATION_MENU, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ID_ALARM_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ID_SHARE_MENU, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of NO_POSITION (-1) names no row, so super handles it.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // The item is stored and the progress dialog opened; onPrepareDialog then starts the
            // lookup for it.
            case ID_TRACK_INFO_MENU:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case ID_RINGTONE_MENU:
                if (ringtoneEnabled) {
                    // With write-settings permission the storage permission step follows at once;
                    // without it the user goes to the system settings screen first.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case ID_NOTIFICATION_MENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case ID_ALARM_MENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;
            // The share text has the same format as the options menu share, built for the chosen
            // row.
            case ID_SHARE_MENU:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // create intent to send selected url
                            String nowPlayingStr = buildNowPlayingText(item);
                            // if blank then use station name
                            if (nowPlayingStr.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                nowPlayingStr = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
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
            case ID_DOWNLOAD_AND_PLAY_MENU:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Builds a PLAY intent for the row, wraps it in a PendingIntent and passes it
                    // with the download request so playback can start when the download completes.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // create pending intent
                        int id = IdGenerator.next();
                        Playlist folderPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (folderPlaylist != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", folderPlaylist.id);
                        }
                        // The manager's action prefix and a PendingIntent that loads
                        // Radio97554_playlist.json travel with the PLAY intent for AudioService to
                        // use.
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97554_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }
                        Intent manageIntent = Radio97554_PlaylistManager.createLoadIntent(this, "Radio97554_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator.next,
                        // because PendingIntents that differ only in extras would match an
                        // existing one and reuse it. FLAG_IMMUTABLE keeps their contents fixed for
                        // the receiver.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), manageIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same data starts it.
                            if (audioCacheService != null) {
                                // start the player when the download is done
                                audioCacheService.downloadItem(item.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ID_DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Same split for a plain download, with AUTOPLAY false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case ID_CANCEL_MENU:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case ID_PLAY_MENU:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case ID_PAUSE_MENU:
                // Pause and stop apply only when the row is the service's current track on this
                // playlist.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ID_STOP_MENU:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the service's current track the service rewinds and the cache progress is
            // zeroed; for another row only the cache progress is zeroed, which needs the bound
            // cache service. The list redraws when anything changed.
            case ID_RESET_PROGRESS_MENU:
                boolean needRefresh = false;
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ID_DELETE_CACHE_MENU:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Same split as downloading: a direct call when bound, a DELETE intent
                        // otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Handled groups report true even when their checks did nothing.
        return true;
    }


    /**
     * Managed dialogs are created once and reused; removeDialog drops one so the next showDialog
     * builds it here again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:

                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio97554.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo so a recreated
                                // activity does not refill the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the background lookup and clears the
                // pending item; with no task running nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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


    /**
     * Runs before every showing. For DIALOG_TRACK_INFO it fills the views from the trackInfo
     * fields; for DIALOG_GET_TRACK_INFO it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are left as they are when the dialog is not flagged as showing.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            // A missing title shows R.string.track_has_no_title instead.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                title.setText(trackInfoTitle);
                            } else {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Each section, made of heading, line and text, is shown only when its
                        // field is non-empty and set to GONE otherwise, so empty sections take no
                        // space.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // restore the scroll position of the description
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting defers the scroll until after layout, when the
                                    // content has a height to scroll within.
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
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // get track info and show it
                final AudioItem finalItem = trackInfoItem;
                if (finalItem != null) {
                    // Live streams go to StreamInfoTask unless this URI failed last time, in which
                    // case the dialog opens at once with empty metadata.
                    if (finalItem.type.isLiveStream()) {
                        // skip streams that failed before
                        if (isNewHtml(finalItem.uri)) {
                            trackInfoItem = finalItem;
                            StreamResolveListener listener = new StreamResolveListener(this, finalItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{finalItem.uri});
                        } else {
                            showTrackInfo(finalItem, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = finalItem;
                        FileResolveListener listener = new FileResolveListener(this, finalItem);
                        // Assets are opened through the AssetManager, prefixed by the playlist
                        // folder when one is set: folder "music" and URI "a.mp3" give
                        // "music/a.mp3".
                        if (finalItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = finalItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor; the catch clears the pending lookup and
                                // posts TrackInfoError to close the progress dialog.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoError(this, finalItem));
                                }
                            }
                        } else {
                            // Other items are read from their URI by FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{finalItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is closed.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }


    /**
     * Inflates the radio menu, pins the share item to the action bar with its icon, and keeps the
     * refresh item only when needRefreshAction is set. A spinner requested before the menu existed
     * starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            // Without a refresh action the reference is dropped, so later start and stop calls
            // leave the menu alone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters all three receivers. Views that may be
     * replaced are dropped and the spinner stopped; onStart sets up the binding and receivers
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio97554_PlaylistManager.isSavingOrExpanding(this)) {
                // save the playlist to disk
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted alone is enough to unbind, which covers a bind still waiting for its
        // connection.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister the activity from the audio service.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the activity from the set ringtone service.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the activity from the playlist manager service.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // stop the progress updater; onStart starts it again
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // might be recycled
        trackTitleView = null;
        // The Stopped handler looks seekBar up again when needed.
        seekBar = null;

        stopRefreshProgress();
    }


    @Override
    public void onDelayedAdLoad() {
        // display the ad
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels a running lookup and stops the blinking before the base class is destroyed; with
     * audioService nulled, later callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;

        super.onDestroy();
    }


    /**
     * Handles the control strip. Play hands the playlist to the service with its current row, or
     * row 0 when there is no playlist; pause and stop only send the service's own actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev and next are service commands;
                // otherwise only the playlist's cursor moves and the list redraws, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    // service is playing this playlist
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // service is not playing this playlist so just move back
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // service is playing this playlist
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // service is not playing this playlist so just move forward
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the stored order: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
                // mode, or from OFF when there is no playlist.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        // next is repeat one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // next is repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // next is repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


}
