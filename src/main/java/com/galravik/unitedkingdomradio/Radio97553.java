/*
 * Shows one radio playlist with play, pause, stop, previous and next controls. It binds to
 * AudioService for playback and drives it with intents. It sends download, queue and delete
 * requests to AudioCacheService. Local broadcasts from the player, the playlist manager and the
 * ringtone service update the screen. The playlist is either built straight from resource arrays
 * or obtained from Radio97553_PlaylistManager, which announces each load or expansion by
 * broadcast. The fields playlist and audioService, the pending track-info item and task, and the
 * pending sound request are shared by the lifecycle callbacks, the menus, the dialogs and the
 * receivers. onStart binds and registers, and onStop undoes both.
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
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the transport buttons and as the row-tap and context-menu
 * listener of its PlaylistAdapter. So every user action on the list or the controls enters through
 * the methods below.
 */
public class Radio97553 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean resourcesVerified = true;
    // Used for verifying parent
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True only on a fresh launch that did not come from the notification. It is cleared by
     * whichever of onServiceConnected or refreshAdapter first has both a playlist and a bound
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 marks "not chosen yet". onCreate replaces it with StationNames.getDefaultId, and the
     * share code passes it to StationNames.getName for the fallback text.
     */
    int accentColor = -1;

    /**
     * Ids for the managed dialogs. Any other id goes to the base class in onCreateDialog, so these
     * must not clash with the base class's own ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True from the moment the info dialog is shown until its OK or cancel. It is saved across
     * recreation, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;   // Track Info dialog layout view
    /**
     * Captured from the scroll view in onSaveInstanceState and applied again by a posted scrollTo
     * in onPrepareDialog. Each fresh lookup resets it to 0.
     */
    int trackInfoScrollY;         // Y-position of Track Info scroll view
    String trackInfoTitle;        // Title (text) of current track
    String trackInfoAlbum;        // Album (text) of current track
    String trackInfoArtist;       // Artist (text) of current track
    String trackInfoYear;         // Year (text) of current track
    String trackInfoShoutcast;    // Shoutcast status (text) of current track
    String trackInfoDescription;  // Description of current track
    // When getting info for a specific track, this will be non-null
    AudioItem pendingItem;
    /**
     * The lookup currently running for pendingItem. Cancelling the progress dialog or destroying
     * the activity cancels it. The listeners compare against it so that callbacks from a replaced
     * task are ignored.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose lookup failed. isNewBadHtml compares against it, so asking
     * again about that same stream skips the network task and shows empty info at once.
     */
    volatile String lastBadHtml;   // Last bad HTML document received when getting info
    /**
     * The refresh item of the options menu, kept so the spinner can be swapped in and out. It is
     * null while the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that came before the menu existed.
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for playlists the manager can
     * expand.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Codes 1 to 3 serve as request codes for the storage permission and also name the sound kind
     * in setItemAsSound. Code 50 tags the system write-settings screen for onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means no sound assignment is pending. It holds one of the three request codes above while
     * a permission round-trip is under way.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, it holds the playlist index of the item being turned into a sound. -1
     * means none is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private int toolbarColor;   // Main toolbar color
    private int toolbarThemeColor = 0xDFFFFFFF;   // Toolbar theme color
    private int activeThemeColor = 0xDFFFFFFF;
    /**
     * Kept so that repeated toasts replace the text of one toast instead of queueing.
     */
    private Toast toast = null;

    /**
     * The list shown on screen. It may be swapped for the service's own instance of the same
     * playlist, or for one delivered by the playlist manager.
     */
    private Playlist playlist;
    private CacheHandle cacheConnectionTask;
    /**
     * Together with bindInProgress, this prevents a second bindService while one is pending or
     * active. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindInProgress = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by cacheConnection. When it is null, the download, queue and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;   

    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. schedulePlaylistLoad sends it as the load
     * request's MAX_AGE_MILLISECS extra.
     */
    private final static int DEFAULT_LOAD_DELAY = 24 * 60 * 60 * 1000;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask infoTask;

    private boolean blinkState = false;
    /**
     * Each tick flips the time label between visible and invisible. It is started while playback
     * is paused. The other states stop it and force the label back to VISIBLE, because a stop can
     * catch it in the hidden phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * A Handler created with no Looper argument binds to the thread that builds the activity. Task
     * callbacks therefore post dialog work through it back onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index requested by the "AutoPlayTrack" launch extra, or -1. It is read only when the
     * activity is first created, so recreation does not restart playback.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Shows the service position on the seek bar and time label once per second. A position of -1
     * means there is none and shows 0:00. The loop reschedules itself only while the service
     * reports playing, so a pause or stop ends it after the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00"); // time 0:00
                    }
                    // It reposts on whichever view it updated. onStop removes the callback from
                    // both views to end the loop.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00"); // time 0:00
                    }
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object. The checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // This is the first point where audioService exists, so the title, time and buttons
            // are brought up to date here.
            Radio97553.this.syncPlaybackUi();

            // A service already paused on this playlist gets the blinking time label, as the
            // Paused broadcast would give.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start(); // Blink the time text while paused
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one takes ours, with auto-play off, so
                // binding alone starts nothing.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Use the service's instance of the same playlist
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track index from the launch intent wins over plain auto-play. Both
                // flags are cleared here so a later reconnect to the service does not start the
                // track again. If the playlist is still loading, this block is skipped and
                // refreshAdapter performs the pending auto-play once the list arrives.
                // As in refreshAdapter, playback starts only on a stopped service, or one paused on
                // another playlist.
                boolean canStart = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Consume the pending auto-play request here if it was not consumed already.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) Radio97553.this.playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) Radio97553.this.playTrack(0); // Start from beginning
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared. The stale audioService reference stays until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back its instance, as the player connection does.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Points the cache service at the shared cache file. The next line then merges this
            // activity's own cache file into it and deletes that file.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97553_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the connection task together, so nothing keeps using the
            // lost connection.
            Radio97553 activity = Radio97553.this;
            activity.cacheBound = false;
            activity.cacheConnectionTask = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingSoundType != -1) {
                        // Resumes the sound assignment with the stored request code and item
                        // index. setItemAsSound may still have to ask for the storage permission.
                        setItemAsSound(permissionRequestCode, pendingSoundType);
                    }
                } else {
                    // We didn't get permission, so clear the pending stuff
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;

            default:
                break;
        }
        // The base class still sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case com.galravik.unitedkingdomradio.R.id.play: {
                if (audioService != null) {
                    // The service is given this playlist first, so play always targets it. The
                    // track index is the playlist's current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio97553.this, audioService.getClass());
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Radio97553.getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            case com.galravik.unitedkingdomradio.R.id.pause: {
                // Pause button pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio97553.this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            case com.galravik.unitedkingdomradio.R.id.stop: {
                // Stop button pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio97553.this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            case com.galravik.unitedkingdomradio.R.id.prev: {
                // Previous button pressed
                if (isPlayingThisPlaylist()) {
                    // We're currently playing music, so send the main service the command
                    Intent intent = new Intent(audioService.getPrevAction(), null, Radio97553.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Audio service not available (or it's playing something else)
                    if (playlist != null) {
                        // Only the local cursor moves. The adapter is redrawn so the highlighted
                        // row follows it, and nothing is played.
                        playlist.previous();

                        // Update adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio97553.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            case com.galravik.unitedkingdomradio.R.id.next: {
                // Next button pressed
                if (isPlayingThisPlaylist()) {
                    // We're currently playing music, so send the main service the command
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio97553.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Audio service not available (or it's playing something else)
                    if (playlist != null) {
                        // MANUAL is the same advance mode the user's next button would trigger
                        // inside the service.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // Update adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio97553.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            case com.galravik.unitedkingdomradio.R.id.indicator_shuffle: {
                // Toggle shuffle mode
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            com.galravik.unitedkingdomradio.R.string.audio_shuffle_is_off));
                }
                return;
            }

            case com.galravik.unitedkingdomradio.R.id.indicator_repeat: {
                // Toggle repeat mode
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                com.galravik.unitedkingdomradio.R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                com.galravik.unitedkingdomradio.R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                com.galravik.unitedkingdomradio.R.string.repeat_is_off));
                        break;
                    }
                }
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (index == -1) return super.onContextItemSelected(item);
        AudioItem selItem;

        switch (item.getGroupId()) {
            case 6:  // Track Info
                if (playlist != null && (selItem = playlist.getItem(index)) != null) {
                    // Only the item is recorded here. The lookup itself starts in onPrepareDialog
                    // when the progress dialog is shown.
                    pendingItem = selItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;

            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    // Setting a system sound needs write access to system settings first. Without
                    // it the user is sent to the settings screen, and onActivityResult resumes the
                    // request.
                    if (canWriteSettings()) {
                        setItemAsSound(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;

            case 2:  // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case 3:  // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;

            case 4:  // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(Radio97553.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else if ((selItem = playlist.getItem(index)) != null) {
                        String text = buildNowPlayingText(selItem);
						// An item with neither title nor URI yields empty text. The share then
						// falls back to the station name.
						if (text.length() == 0) text = getString(R.string.listening_to, StationNames.getName(this, accentColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(Radio97553.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;

            case 11: { // Download
                // Only downloadable items that are not live streams can be downloaded. For any
                // other item this group does nothing.
                if (playlist != null && (selItem = playlist.getItem(index)) != null &&
                        selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                    PendingIntent playIntent = null;

                    // Build an Intent to post back to when the download finishes
                    int requestCode = IdGenerator.next();
                    Playlist pList = playlist;
                    String title = selItem.title;

                    // This play intent is handed to the cache service, which fires it after the
                    // download. It carries the playlist id, the manager prefix and the title, so
                    // AudioService can find the track without this activity.
                    Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                            null, Radio97553.this, AudioService.class);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    if (pList != null) {
                        intent.putExtra(
                                "com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", pList.id);
                    }
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97553_PlaylistManager.getKeyPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                    }

                    // A second PendingIntent asks the playlist manager to load the saved playlist
                    // file. The play intent carries it along.
                    Intent serviceIntent = Radio97553_PlaylistManager.createLoadIntent(Radio97553.this, "Radio97553_playlist.json");
                    int reqCode = IdGenerator.next();
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Radio97553.this, reqCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE));
                    playIntent = PendingIntent.getService(Radio97553.this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                    if (playIntent != null) {
                        // A bound cache service takes the download directly. Otherwise the service
                        // is started with a DOWNLOAD intent that carries the source URI and the
                        // play-when-done PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selItem.uri, false, true, playIntent);

                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    selItem.uri);
                            cacheIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra(
                                    "com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(cacheIntent);
                        }

                        Radio97553.getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Radio97553.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12: { // Queue (Q)
                // Queueing has the same eligibility rule as downloading. AUTOPLAY false means
                // nothing plays when the queued download ends.
                if (playlist != null && (selItem = playlist.getItem(index)) != null &&
                        selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                    // if cache service available, use it to add item to its queue
                    // otherwise, we have to start it up so we can add the item
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(selItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                selItem.uri);
                        intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
                break;
            }

            case 13: { // Cancel
                // Cancelling needs a bound cache service. Without one this group does nothing.
                if (playlist != null && audioCacheService != null) {
                    selItem = playlist.getItem(index);
                    if (selItem != null) audioCacheService.cancelDownload(selItem.uri);
                }
                break;
            }

            case 14:  // Play (from context menu)
            case 15: {
                playTrack(index);

                Radio97553.getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: // Pause
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing. A row of another playlist, or a non-current row, is ignored.
                if (audioService != null) {
                    boolean disablePause = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (disablePause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio97553.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: { // Stop
                if (audioService != null) {
                    boolean disableStop = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (disableStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio97553.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

                case 18: { // Reset progress
                    boolean requestAdapterUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        // The current track is reset in the service as well as in the cache. For
                        // any other row only the cached progress is zeroed, and only when the
                        // cache service is bound.
                        if (currentTrack) {
                            // Stop and reset the current track, then clear its cached progress
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            requestAdapterUpdate = true;
                        } else {
                            // simply tell cache service to set its progress to 0
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                requestAdapterUpdate = true;
                            }
                        }

                        // update the adapter
                        if (requestAdapterUpdate) {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19: { // Delete from cache
                    if (playlist != null && (selItem = playlist.getItem(index)) != null) {
                        // A bound cache service deletes directly. Otherwise the service is started
                        // with a DELETE intent for the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    selItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the selection as consumed, even when its condition
            // left it doing nothing.
            return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.galravik.unitedkingdomradio.R.string.Radio97553_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated in place of the stub. If inflation yields nothing, the
        // stub is hidden so it takes no room.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The value only changes while it is still -1, so it is chosen once per instance.
        if (accentColor == -1) accentColor = StationNames.getDefaultId(this);

        // True when the info dialog was open, or a lookup was pending, before recreation. In that
        // case the playlist load below runs with a max age of 0 instead of one day.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            // The key must match the one in onSaveInstanceState, letters and digits included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoRequested = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only when savedInstanceState is null, so a rotation never replays the launch
            // request.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to playback already in progress, so no auto-play
        // is requested.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, expandable arrays go through a manager load.
        // Plain arrays are turned into a playlist directly.
        if (!Radio97553_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.galravik.unitedkingdomradio.R.array.Radio97553_track_types, com.galravik.unitedkingdomradio.R.array.Radio97553_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a recreation with the info dialog open gives a max age of 0, and a
                // fresh start gives 86,400,000 ms.
                long loadDelay = showingTrackInfo || trackInfoRequested ? 0 :
                        DEFAULT_LOAD_DELAY;
                schedulePlaylistLoad(loadDelay);
            } else {
                // Create playlist from arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // The same path is used in expandPlaylist, so both ways of building give the
                // playlist the same identity for isSamePlaylist.
                builder.path = "Radio97553/radio_playlist_468639_504518_97553";
                builder = builder.addTracks(this, com.galravik.unitedkingdomradio.R.array.Radio97553_track_files,
                        com.galravik.unitedkingdomradio.R.array.Radio97553_track_titles,
                        com.galravik.unitedkingdomradio.R.array.Radio97553_track_descriptions,
                        com.galravik.unitedkingdomradio.R.array.Radio97553_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                // refreshAdapter also runs any pending auto-play, but only if the service is
                // already bound. Otherwise onServiceConnected does it.
                playlist = builder.build();

                // Update adapter
                refreshAdapter();
            }
        } else {
            // The manager is mid-load, so its broadcast will deliver the playlist. Flags restored
            // from saved state are kept, and only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.galravik.unitedkingdomradio.R.array.Radio97553_track_types, com.galravik.unitedkingdomradio.R.array.Radio97553_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97553_PlaylistManager.isExpanding(this)) showRefreshMenu();
        }

		// Volume keys on this screen change the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is read only when the window manager reports a default display.
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme to read the colour from the toolbar theme attribute.
        applyToolbarTheme(-1);	
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog pDialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(com.galravik.unitedkingdomradio.R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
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
			}

            case DIALOG_GETTING_TRACK_INFO: {
                pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running lookup and forgets its item.
                        // Removing the dialog makes the next request build a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Radio97553.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
			}

			default:
				// Ids that are not this activity's go to the base class.
				dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.galravik.unitedkingdomradio.R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(com.galravik.unitedkingdomradio.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.galravik.unitedkingdomradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.galravik.unitedkingdomradio.R.id.refresh);
            if (progressWhenReady) showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.galravik.unitedkingdomradio.R.id.refresh);
        }

        // The base class overload takes the inflater and false, and its return value is the result
        // of this method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class's delayed ad load runs first, then the banner in this layout is loaded
        // again.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) blinker.stop();

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

		switch (item.getItemId()) {
            // This screen never offers a jump to the current track, so it only shows a toast.
            case com.galravik.unitedkingdomradio.R.id.goto_current_track: {
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			}

            case com.galravik.unitedkingdomradio.R.id.share: {
                String nowPlaying = "";
                // A service with a current track wins, even if it plays another playlist. Its
                // no_track placeholder counts as empty.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get current track from service
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() <= 0 ||
                            nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        // For example, service text "Song" with a shareable URI gives
                        // listening_to("Song") followed by a space and the URI. The URI sits
                        // outside the wrapped text here, unlike in buildNowPlayingText.
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get current track from playlist
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing playing and no current row, the share text names the station
                // instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                // Open share dialog
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case com.galravik.unitedkingdomradio.R.id.shuffle_mode_off: {
                // handled stays false for both shuffle items, so the base class also receives
                // them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

                case com.galravik.unitedkingdomradio.R.id.shuffle_mode_on: {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                }

                case R.id.repeat_mode_off: {
                    // Repeat items count as handled only when a playlist exists. Otherwise the
                    // base class gets them.
                    if (playlist != null) {
                        handled = true;
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                    break;
                }

                case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        handled = true;
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                    break;
                }

                case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        handled = true;
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                    break;
                }

                case com.galravik.unitedkingdomradio.R.id.refresh: {
                    handled = true;
                    // The scroll position and track are saved first, because expansion replaces
                    // the playlist when the manager's broadcast arrives.
                    savePlaybackState();
                    expandPlaylist();

                    Radio97553.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio97553.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
            }

        if (!handled) {
            // Anything not consumed above goes to the base class.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so onStop and later a recreation can restore the scroll position
        // and current track.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog is filled only while it should be visible and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;

                // Title
                TextView tv = (TextView) trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(com.galravik.unitedkingdomradio.R.string.track_has_no_title));
                }

                // Artist
                View header = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_line);
 				tv = (TextView) trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Album
                header = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_heading);
                line = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Year
                header = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_heading);
                line = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Shoutcast
                header = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

				// Description
                header = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_heading);
                line = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // Scrolling earlier would be cut to the unmeasured height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable() {
							@Override
							public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                break;
            }

			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingItem;
				// With no item to look up, for example after state was lost, the spinner is
				// removed on a later pass of the handler rather than during its own preparation.
				if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio97553.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                if (item.type.isLiveStream()) {
                    // Web stream
                    boolean needInfo = isNewBadHtml(item.uri);
                    if (needInfo) {
                        pendingItem = item;
                        StreamInfoTask.ResolveListener listener = new Radio97553StreamInfoTaskListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        TrackInfo2 info = TrackInfo2.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    // Local file
                    pendingItem = item;
                    Radio97553FileInfoTaskListener listener = new Radio97553FileInfoTaskListener(this, item);
                    // Assets are opened through the AssetManager, and any other local item goes to
                    // FileInfoTask by URI.
                    if (item.isAsset()) {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, URI "a.mp3" in folder "tracks" is opened as
                            // "tracks/a.mp3". A null or empty folder leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed open clears the pending state and removes the spinner, so
                            // the user is not left waiting.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio97553.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                                break;
							}
                        }
                    } else {
                        // File
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
				break;
            }
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSoundType(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSoundType(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSoundType(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Get playlist status and expand or load determine what to do
            PlaylistStatus status = Radio97553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DEFAULT_LOAD_DELAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;

            // The START action and player type go with the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                    null, Radio97553.this, AudioService.class);
			intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start an update receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.galravik.unitedkingdomradio.broadcast.ERROR");
            // The filter also accepts broadcasts that carry CATEGORY_DEFAULT. An intent whose
            // categories are not all listed in a filter does not match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // update the UI
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Radio97553_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (serviceBound || bindInProgress) {
            unbindService(playerConnection);

            // Clear bound data
            serviceBound = false;
            bindInProgress = false;
        }
        if (audioServiceReceiver != null) {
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

        // The progress loop stops here; onStart starts it again.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // lets the next syncPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
		
            LinearLayout llo = (LinearLayout) findViewById(R.id.music_controls);
            if (llo != null) {
                llo.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.galravik.unitedkingdomradio.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.galravik.unitedkingdomradio.R.string.Radio97553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.galravik.unitedkingdomradio.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
	
        // Access cached parent checker instance
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
		return true;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        Radio97553.getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        
    	if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the feature flag and telephony, matching the check in
        // setItemAsSoundType.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", then the URI if it
     * is shareable, all wrapped in the listening_to string. With no title the URI alone is used. A
     * null item, or one with neither title nor URI, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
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

                // Only the present details are joined, with commas. For example, album "Alb" and
                // year "2001" with no artist give "Song (Alb, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else if ((title = item.uri) != null && title.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean canWriteSettings() {
        // System settings needed no separate write grant before Android M, so older versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds an empty playlist with this activity's identity and modes, hands it to the manager
     * through its static setter, and asks for expansion from the four resource arrays. The result
     * comes back as PLAYLIST_EXPANDED in PlaylistManagerReceiver, which hides the spinner shown
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), com.galravik.unitedkingdomradio.Radio97553_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // Playlist ID
        builder.path = "Radio97553/radio_playlist_468639_504518_97553";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = getPlayMode();

        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.ownerClassName = getClass().getName();

        Playlist pl = builder.build();
        Radio97553_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                com.galravik.unitedkingdomradio.R.array.Radio97553_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                com.galravik.unitedkingdomradio.R.array.Radio97553_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.galravik.unitedkingdomradio.R.array.Radio97553_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.galravik.unitedkingdomradio.R.array.Radio97553_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97553_playlist.json");
        // The manager saves the expanded list to the JSON file itself. So the EXPANDED branch of
        // the receiver, unlike LOADED, does not call savePlaylist.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshMenu();
    }

    private void savePlaylist() {
        // The playlist itself goes through the manager's static setter and not the intent. It is
        // set before the service is started.
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.SAVE",
                null, this, Radio97553_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97553_playlist.json");
        Radio97553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlayMode() {
        // The stored preference wins, then the playlist's mode, then the service's, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
        SharedPreferences sp = getAudioPreferences();
        String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private Playlist.RepeatMode getRepeatPref() {
        // With no stored preference the mode is OFF. Unlike shuffle, it never falls back to the
        // playlist or the service.
        SharedPreferences sp = getAudioPreferences();
        String savedMode = sp != null ? sp.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE
        // counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is), plus the playlist's playback state
        // and current index. getPreferences is private to this activity, and commit writes
        // synchronously.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
	
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
        // Scrolls to the row stored by savePlaybackState, or 0 if none was stored.
        int index = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means the text colour is read from the toolbar_theme attribute. If that attribute is
     * missing, the previous toolbarThemeColor stays. activeThemeColor is the theme's accent,
     * falling back to toolbarThemeColor.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int res = ThemeUtils.getThemeResId(Radio97553.this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);
            if (res != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio97553.this, res));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        activeThemeColor = toolbarThemeColor;

        int res = ThemeUtils.getThemeResId(this, com.galravik.unitedkingdomradio.R.attr.toolbar_theme);
        if (res != 0) {
            activeThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res),
                    toolbarThemeColor);
        }

        // The control icons and texts are tinted with toolbarThemeColor, not the accent.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(toolbarThemeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(toolbarThemeColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackTitle(String title) {
        // statusText is saved across recreation, so the title can be restored in onCreate before
        // the service reconnects.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this very playlist. If it plays another
        // list, the play button shows even though sound is playing.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service is on this playlist. The title is written only when
        // trackTitleView is null, which is the first sync after onStop or playTrack.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback first stops two progress loops from running at once
                    // when syncs repeat.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int index) {
        // The local cursor moves even when there is no service, so the row highlight still follows
        // the tap.
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. With no adapter or service, nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio97553.this, audioService.getClass());
            intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackUi write the new track's
            // title.
            trackTitleView = null;
            // Without a bound service, the play intent is also used to bind. onServiceConnected
            // then syncs the controls, so the early return skips syncing here.
            if (!serviceBound) {
                bindInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playMode, String toastText) {
        // Both the local playlist and the service's playlist get the mode, since they can be
        // different instances. The mode name is stored so getPlayMode returns it later.
        if (playlist != null) playlist.shuffleMode = playMode;
        Playlist listPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (listPlaylist != null) listPlaylist.shuffleMode = playMode;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            Radio97553.this.showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repMode, String toastText) {
        // Applied to the service, to the local playlist and to the stored preference, which
        // getRepeatPref and the playlist receiver read.
        if (audioService != null) audioService.setRepeatMode(repMode);
        if (playlist != null) playlist.repeatMode = repMode;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            Radio97553.this.showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Reuse toast if possible
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
				toast.show();
            }
        }
    }

    private void showRefreshMenu() {
        // If the menu item exists, the spinner layout replaces its icon. Otherwise
        // progressWhenReady asks onCreateOptionsMenu to do it later.
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            item.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            item.setActionView(null);
        }
        progressWhenReady = false;
    }

    private void refreshAdapter() {
		// Creates the adapter once and swaps its playlist on later calls. It then restores the
		// scroll position and runs any pending auto-play.
		if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio97553));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        restoreScrollPosition();

        // Without a playlist or a service, both auto-play flags stay set, so onServiceConnected
        // can act on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    // Service is stopped, or paused on another playlist
                    Radio97553.this.playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    // Service is stopped, or paused on another playlist, so start from beginning
                    playTrack(0); // Start from beginning
                }
            } else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Keeps the current track of the service's playlist when a new instance of it arrives
    private void replacePlaylist(Playlist newPlaylist) {
        // If the service's playlist is our own object, only its playback state is copied. A
        // different playlist on the service is left alone. Otherwise the current index is carried
        // over, from the service's list if it still points at the playing item, else by searching
        // the new list by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist listPlaylist = audioService.getPlaylist();
            if (listPlaylist != null) {
                Playlist.checkState();
                if (!listPlaylist.equals(playlist)) {
                    if (!listPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = listPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(listPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = newPlaylist.indexOf(current);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat preferences live in this named file, separate from the
        // activity-private file used for the scroll position.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name. Any other value throws
        // IllegalArgumentException.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = com.galravik.unitedkingdomradio.R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = com.galravik.unitedkingdomradio.R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = com.galravik.unitedkingdomradio.R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    private boolean isPlayingThisPlaylist() {
        // isSamePlaylist compares playlist identity, so the service's own copy of this list still
        // counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setItemAsSound(int requestCode, int index) {
        // The request code and item index are stored first, so a permission round-trip can finish
        // later in onRequestPermissionsResult. With the storage permission already granted, the
        // sound is set at once and the pending fields are cleared.
        permissionRequestCode = requestCode;
        pendingSoundType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a confirm dialog comes first. Its OK button
            // then requests the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio97553.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setItemAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setItemAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                setItemAsSoundType(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    private void setItemAsSoundType(int index, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony for ringtones. Each failure shows its own toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work and receives the item, the playlist folder and the
        // ringtone type. Its outcome arrives as a local broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // The system write-settings screen is opened for this package and reports back to
        // onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling clears the pending
        // request.
        permissionRequestCode = requestCode;
        pendingSoundType = index;
        showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. A
        // back-press goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isNewBadHtml(String url) {
        // For example, a URL equal to lastBadHtml gives false, so no lookup runs. A null URL also
        // gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The pending state is cleared at once, and the dialog swap is posted to the handler. Artist,
     * album and year are blanked, so those sections stay hidden for streams.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastBlock = "";

                    // Format shoutcast info
                    if (info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example, item "Station" with song "Tune" gives "Station", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        List<String> sb = new ArrayList<String>();
                        // A non-zero status reads as online. The listener counts and the bitrate
                        // follow, one per line.
                        sb.add(getString(info.status != 0 ?
                                com.galravik.unitedkingdomradio.R.string.metadata_status_online :
                                com.galravik.unitedkingdomradio.R.string.metadata_status_offline));
                        sb.add(getString(com.galravik.unitedkingdomradio.R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.add(getString(com.galravik.unitedkingdomradio.R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.add(getString(com.galravik.unitedkingdomradio.R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.add(getString(com.galravik.unitedkingdomradio.R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcastBlock = TextUtils.join(sep, sb);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Update track info
                    trackInfoShoutcast = shoutcastBlock;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void schedulePlaylistLoad(long delay) {
        Intent intent = new Intent(
                "com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.action.LOAD",
                null, this, Radio97553_PlaylistManager.class);

        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97553_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                delay);
        startService(intent);
    }

    /**
     * Background check of every playlist item's cache entry against the files on disk and the
     * service state. It returns whether anything changed, so that the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The task reads everything through this field, so it must be set before execute.
         */
        Radio97553 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped after cancellation, or when the list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile, so the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            boolean networkAvailable = NetworkState.isCachingAllowed();
            boolean autoDownload = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean thisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() stands in for the current
                // item, so no row is treated as current.
                AudioItem current = thisList ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    boolean currentItem = item.isSameTrack(current);

                    // Check if completed file was deleted
                    String itemKey = item.uri;
                    // Only items that have a cache entry are checked against disk.
                    if (activity.audioCacheService.isItemAvailable(itemKey)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                        if (cacheItem.completed) {
                            // A completed entry counts as present only when caching is allowed,
                            // its file name is non-empty and the file exists. Otherwise it is
                            // marked not completed.
                            boolean fileExists = networkAvailable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists();

                            if (!fileExists) {
                                activity.audioCacheService.setItemCompleted(itemKey, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = networkAvailable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists();

                            if (fileExists) {
                                activity.audioCacheService.setItemCompleted(itemKey, true);
                            } else {
                                activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // If automatically downloading, and file is queued, add to download queue
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are sent to the download queue only when automatic
                        // download is allowed, and only for downloadable items that are not live
                        // streams.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A playing or streaming mark on any item other than the service's
                            // current one is stale, so it becomes STOPPED.
                            if (!thisList || !currentItem) {
                                activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // If item is current item, update its state if needed
                    if (thisList && currentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(itemKey,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemState(itemKey,
                                        CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(itemKey,
                                        CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Just clear non-playing states
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    // Check if completed file was deleted
                    String itemKey = item.uri;
                    if (activity.audioCacheService.isItemAvailable(itemKey)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                        if (cacheItem.completed) {
                            boolean fileExists = networkAvailable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists();

                            if (!fileExists) {
                                activity.audioCacheService.setItemCompleted(itemKey, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = networkAvailable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists();

                            if (fileExists) {
                                activity.audioCacheService.setItemCompleted(itemKey, true);
                            } else {
                                activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Every callback first checks that its item is still the pending one, so results from
     * cancelled or replaced tasks are dropped.
     */
    private class Radio97553FileInfoTaskListener implements TrackInfoCallback {
        Radio97553 activity;
        AudioItem item;

        Radio97553FileInfoTaskListener(Radio97553 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // No tags (the file could not be read) is the lookup's error.
            if (info == null) {
                onError();
                return;
            }
            // The item comparison is by reference, so results for an item that is no longer
            // pending are dropped.
            if (activity.pendingItem == item) {
                activity.pendingTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                            activity.trackInfoShoutcast = "";
                            // The title comes from the file's tags. The other fields come from the
                            // playlist item.
                            activity.trackInfoTitle = info != null ? info.title : item.title;
                            activity.trackInfoArtist = item.artist;
                            activity.trackInfoAlbum = item.album;
                            activity.trackInfoYear = item.year;
                            activity.trackInfoDescription = item.description;
                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;
                            activity.showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }

        public void onCancelled(TrackInfoTask task) {
            // Cancellation is matched by task rather than by item, because a replaced task may
            // share the same item.
            if (activity.pendingTask == task) {
                activity.pendingTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }

        public void onError() {
            if (activity.pendingItem == item) {
                activity.pendingTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    private class Radio97553StreamInfoTaskListener implements StreamInfoTask.ResolveListener {
        Radio97553 activity;
        AudioItem item;

        Radio97553StreamInfoTaskListener(Radio97553 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResolved(TrackInfo2 info) {
            if (activity.pendingItem == item) {
                activity.pendingTask = null;
                activity.showTrackInfo(item, info);
            }
        }

        public void onCancelled(TrackInfoTask task) {
            if (activity.pendingTask == task) {
                activity.pendingTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Task was cancelled, so remove dialog
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(String url, int code) {
            if (activity.pendingItem == item) {
                activity.pendingTask = null;
                activity.pendingItem = null;
                // Recording the URI makes the next request for this stream skip the lookup. This
                // failure itself still shows the dialog with empty stream info.
                activity.lastBadHtml = item.uri;
                activity.showTrackInfo(item, TrackInfo2.empty());
            }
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                // Get PlayerState and update UI accordingly
                String stateString = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, since valueOf rejects
                // anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is loading: its title is shown, pause is offered, blinking stops
                    // and the progress resets.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    // The seek bar is looked up here if onStop dropped it. A real title is
                    // cleared, but the no_track placeholder is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio97553.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // syncPlaybackUi restarts the progress loop, which ended when playback
                        // last stopped.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start(); // Blink the time text while paused
                        break;
                    }
                }
				
                // Update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. A new text that arrives while stopped
                // blanks a real title instead of showing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // Errors replace the track title. A broadcast with no message changes nothing.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needUpdate is computed against the old playlist, before it is replaced. The
            // manager's playlist is adopted, the stored modes are applied and the service is
            // reconciled. Then the adapter refresh, which may auto-play, the save and the UI sync
            // follow.
            if ("com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio97553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist starts with the stored repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start(); // Blink the time text while paused
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the manager has already saved the list, and the
                // refresh spinner is hidden here.
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio97553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylist(playlist);

                    refreshAdapter();

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if ("com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97553.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error acts here, by hiding the spinner. Other statuses are
                // ignored.
                String statusString =
                        intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
							hideRefreshMenu();
                            break;
                        }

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
        }

    }
}
