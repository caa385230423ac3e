/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService for downloads and cached files. onCreate either builds the playlist from
 * resource arrays or, when the tracks can be expanded, asks Radio97545_PlaylistManager to load or
 * expand it. That result comes back through PlaylistManagerReceiver, which installs the playlist,
 * refreshes the list and hands it to the service. onStart binds the service and registers the
 * local broadcast receivers; onStop saves the playlist, unbinds and unregisters them, so the two
 * must stay paired. Service broadcasts and the service connection drive the title, time text, play
 * and pause buttons and the blinking paused time, but only while the service holds this screen's
 * playlist. Track info uses two managed dialogs: id 3 shows progress while a task fetches the
 * data, and id 2 shows the result from fields kept across recreation in the saved-instance bundle.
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
 * The activity itself receives the control button clicks and the adapter's row click and row
 * context menu callbacks. All of them act on the playlist field and reach the service through
 * start intents built from the service's action getters.
 */
public class Radio97545 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only when playlistServiceConnection connects and cleared only in onDestroy, so it
     * outlives onStop and may still hold the previous service object after unbinding. Binding is
     * asynchronous, so every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both set by cacheServiceConnection; on disconnect cacheBound drops to false while
     * audioCacheService keeps its last value.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio97545.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog: showTrackInfo fills them, onPrepareDialog case 2
     * renders them, and onSaveInstanceState carries them across recreation so a restored dialog
     * shows the same content without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while dialog 3 is up; saved under GettingTrackInfo so
     * a recreated activity knows a fetch was under way. A result or an error clears it.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose status page lookup failed with a not-a-status-page or request
     * error; a stream with this URL is not looked up again and shows its title only. volatile so a
     * write and a later read from different threads see the same value.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources contain expandable entries. Such a playlist lives in
     * Radio97545_playlist.json through the playlist manager, is reloaded in onRestart and saved in
     * onStop; a static one is rebuilt from resources in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending; // auto play when user returns to list
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    // The dynamic list.
    protected RecyclerView recyclerView;
    /**
     * Kept so the scroll position can be saved in savePlaylistState and restored in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu finds it and null again
     * when the refresh action is removed. Its action view is swapped for a spinner while
     * expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the item exists.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction; // show refresh action
    /**
     * True while the track info dialog should be shown; the dialog's OK and cancel clear it, and
     * onCreate uses it to load the playlist file with a maximum age of 0.
     */
    boolean showingTrackInfo;
    // The current playlist.
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle trackInfoLoader;
    /**
     * Looked up lazily in the Stopped broadcast case and dropped in onStop; while it is null the
     * progress and position code updates only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate replaces it with StationNames.getDefaultId, and the share
     * code passes it to StationNames.getName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Request waiting on a permission step, with -1 meaning none: code 1 is the ringtone, 2 the
     * notification sound and 3 the alarm sound, and pendingItemIndex is the playlist position.
     * Both carry the request across the confirm dialog, the write settings screen and the system
     * prompt, and are reset to -1 when the request ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Assigned from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * ARGB tint for the control icons and texts; applyToolbarTheme replaces it from the theme or
     * the toolbar swatch, and toolbarTintAlt gets the theme's accent color.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarTintAlt = 0xdfffffff;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives. Checking both keeps onStart and playTrack from binding twice before the
     * callback, and onStop unbinds when either is set, then resets both.
     */
    private boolean serviceBound = false; // if AudioService is bound
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the matching context menu entries in onCreateItemContextMenu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareActionVisible = true;
    /**
     * Flips on each blink tick; the tick shows the time when it is true and hides it when false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Read from the AutoPlayTrack extra only on a fresh start; refreshList or onServiceConnected,
     * whichever first has both a playlist and a service, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1; // auto play this track when user returns to list
    /**
     * Created in the constructor because its callbacks reach into this instance's fields.
     */
    private ServiceConnection playlistServiceConnection;

    /**
     * On connect it makes audio_cache.dat the active cache, then passes Radio97545_cache.dat to
     * mergeAndDeleteCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder rawBinder) {
            // The binder is cast to ServiceBinder and its serviceRef yields the service object
            // directly, which works only for a service running in this process.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97545_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Toggles the time text on and off while paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Any caller that stops the blink timer sets the time back to VISIBLE afterwards,
            // because the last tick may have left it hidden.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass reads the position, shows it, and reposts itself one second later only
            // while the service is playing, so the loop ends by itself on pause or stop. A
            // position of -1 shows 0:00; with no seek bar only the time text is updated and the
            // repost goes through timeCurrentView.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The constructor only creates the playlist service connection; on connect it syncs the UI,
     * restarts blinking for a paused playlist, shares the playlist with the service and runs any
     * pending auto-play.
     */
    public Radio97545() {
        super();

        /*
        Set up the audio service connection.
        */
        playlistServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component,
                                           IBinder rawBinder) {
                // The connection is marked bound before syncPlayerUi, so later play requests skip
                // bindService.
                audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
                serviceBound = true;

                syncPlayerUi();

                // If the current playlist is paused, blink the time.
                if (audioService != null) {
                    // onStop stopped the blink timer, so it is restarted on each reconnect when
                    // this screen's playlist is paused in the service.
                    if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }

                // Needs both a playlist and a service. An empty service takes this playlist; a
                // service holding the same playlist keeps its own instance, which the activity and
                // the adapter then adopt so both sides share the current index and state; a
                // service holding another playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        // Nothing in the service, so give it this playlist.
                        audioService.setPlaylist(playlist);
                        // playerType 3 and setAutoPlay(false) accompany each playlist handoff in
                        // this file, and 3 matches the PLAYER_TYPE extra sent with the start and
                        // play intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Use the service's instance of the same playlist.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }

                    /*
                    Check if starting playback.
                    */
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Auto-play is allowed only when the service is stopped, or paused on a
                    // different playlist: paused on this playlist gives false, paused on another
                    // gives true, and a playing service is never interrupted. A requested track
                    // wins over the first-track default, and both flags are cleared even when
                    // playback was refused, so auto-play is tried at most once.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        // If requested, play the first track
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
                // Only the flag drops; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
    }

    /**
     * Builds the share text. Title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)"; with only album "B" it gives "Song (B)". If the item has a URL, its uri follows
     * after a space. Without a title only the uri is used. A non-empty result is wrapped in
     * R.string.listening_to; a null item, or one with neither title nor uri, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // Without a title the raw uri is used as the text, without the hasShareableUri
                // check applied to titled items.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult finish
     * it later from these fields. When storage access is already granted the action runs at once
     * and the request is cleared; otherwise either a rationale dialog leads to the system prompt
     * or the prompt opens directly. requestCode 1 to 3 must match the cases of
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Below API 23 the platform reports a manifest-declared permission as granted, so this
        // branch goes straight to the action there.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Request WRITE_EXTERNAL_STORAGE.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an AlertDialog with an explanation and a button to trigger the
                // request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system prompt reuses pendingRequestCode so its result lands
                                // in the matching case of onRequestPermissionsResult, which reads
                                // the position from pendingItemIndex.
                                ActivityCompat.requestPermissions(Radio97545.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else {
                // Request the permission. The result will be received in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // An unknown code does nothing but still clears the pending request below.
            switch (requestCode) {
                case 1: // ringtone
                    setRingtoneFromItem(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setRingtoneFromItem(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setRingtoneFromItem(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for Radio97545_playlist.json with maxAgeMillis as
     * the maximum age extra; onCreate passes 0 while track info is involved and otherwise one day.
     * PlaylistManagerReceiver installs a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED by
     * expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.LOAD",
            /* data URI */ null, /* context */ this, Radio97545_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97545_playlist.json");
        loadIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch so onSaveInstanceState no longer saves it, then posts the UI work
     * to the handler because callers include task callbacks. The posted runnable closes progress
     * dialog 3, fills the trackInfo fields and opens dialog 2, whose onPrepareDialog renders them
     * with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutCastInfo = "";
                    // Only real info adds the song title and status lines; null, or the value
                    // TrackInfo2.empty() returns (compared by reference), shows the item title
                    // alone with no status section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // E.g. item title "Station" and song title "Song" give "Station", two
                            // line separators, then "Song"; an empty song title leaves just
                            // "Station".
                            title = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        // Five lines joined with the platform line separator: online for a nonzero
                        // status or offline, current with unique listeners, peak, maximum, then
                        // bitrate.
                        shoutCastInfo = getString(
                            info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutCastInfo = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutCastInfo;
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, which can be separate
     * objects, then stores it under PLAYLIST_MODE, the key resolvePlaylistMode reads first, so the
     * choice outlives this activity and overrides a loaded playlist's own mode. commit() writes
     * synchronously. A toast appears only for a non-empty message, as from the shuffle button;
     * menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter first, then the activity's playlist, and stores the name
     * under REPEAT_MODE, which PlaylistManagerReceiver reapplies to each loaded or expanded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so it tells them apart by its which argument;
     * back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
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
     * The playing flag counts only when the service holds this playlist, so playback started from
     * another screen leaves the play button showing. Once both views are found exactly one of play
     * and pause is visible; each view is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        // Sync the play/pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

    /**
     * path is a cache file name that the cache service turns into a full path; the result is false
     * while the cache service is unknown or for a null or empty name.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null uri other than the last failed stream URL; a null uri gives false, so
     * the caller shows empty info without a lookup.
     */
    private boolean isDifferentBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to confirm. OK opens the system write settings screen
     * for this package with request code 50, and onActivityResult continues to the storage
     * permission when writing is now allowed; cancel, back or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeIntent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(writeIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel the pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel the pending request.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected in it when the service holds the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // A service with no playlist takes the new one directly, with no index mapping.
            if (audioPlaylist != null) {
                Playlist.checkState();
                // When the service holds the activity's own playlist object, index mapping is
                // skipped and only the playback state is copied.
                if (!audioPlaylist.equals(playlist)) {
                    // A different playlist in the service is left untouched, so another screen's
                    // playback is never replaced.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service list's index when it still points at the service's current
                    // item; otherwise looks that item up in the new list, first as an item and
                    // then by uri, and uses -1 with no current item. E.g. a current item at index
                    // 4 in the old list but at 6 in the reloaded one selects 6.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the track by item, else by its uri.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that does not fit the new list, including -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Make a toast that will vanish quickly. The message will be replaced.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the tint from the text color of the toolbar_theme attribute, and if the theme
     * lacks that attribute the previous tint stays. Any other value is used directly; opaque white
     * is also the int -1, so it takes the theme path too. toolbarTintAlt becomes the theme's
     * accent color with the tint as fallback, or equals the tint without the attribute.
     */
    private void applyToolbarTheme(int toolbarTint) {
        if (toolbarTint == -1) {
            /*
            Try to set the toolbar color from the theme.
            */
            int themeAttr = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context theme = ThemeUtils.getThemedContext(this,
                    themeAttr);
                toolbarTint = ThemeUtils.getTextColor(theme);
                this.toolbarTint = toolbarTint;
            }
        }
        else {
            this.toolbarTint = toolbarTint;
        }
        this.toolbarTintAlt = this.toolbarTint;

        int themeAttr = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context theme = ThemeUtils.getThemedContext(this,
                themeAttr);
            toolbarTintAlt = ThemeUtils.getAccentColor(theme,
                this.toolbarTint);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon's opaque pixels in the tint and keeps its transparency.
            imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTint);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at itemIndex, not a live
     * stream, and telephony for the ringtone type only; each failure shows a long toast and stops.
     * On success SetRingtoneService is started with the item, the playlist folder and the type,
     * and its result actions go to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            String message;

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    /*
                    This might not be a phone. Don't set the ringtone if there is no telephony.
                    */
                    if (!hasTelephony() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    /*
                    Start the <SetRingtoneService> passing it the item, its folder and
                    the ringtone type.
                    */
                    Intent intent = new Intent(this,
                        SetRingtoneService.class);

                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                .show();
        }
    }

    private void setTimeText(String text) {
        // A missing view is looked up again on the next call; once found it stays cached until the
        // activity drops it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first so the playlist handed to the service already points
     * at the chosen track. When the adapter yields no item or the service is not bound yet,
     * nothing more happens, though the index stays changed. The play intent carries the position
     * as TRACK_INDEX.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), /* data URI */ null,
                /* context */ this, audioService.getClass());
            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Force the track title text view to be looked up again.
            trackTitleView = null;

            // Without a live binding the play intent doubles as the bind intent and the connection
            // callback syncs the UI; with one the UI syncs now, and because trackTitleView was
            // just cleared syncPlayerUi rewrites the title.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, and is saved and restored through the
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Gives "radio_event": the lowercased "Radio" followed by "_event".
     */
    private static String analyticsEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Radio".toLowerCase()).append("_event");
        return builder.toString();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Request an ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; a read-only mount counts as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Build a new playlist and ask the playlist manager to expand and save it.
     */
    private void expandPlaylist() {
        // Stores a fresh playlist with the resolved shuffle mode through setCurrentPlaylist before
        // the service starts, and the intent names the four track resource arrays to expand from.
        // SAVE_AFTER_EXPANDING targets the same JSON file loadPlaylist reads. The refresh spinner
        // stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent playlistIntent = new Intent("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio97545_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97545/radio_playlist_468639_504518_97545";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver sets the stored repeat mode on the
        // result.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio97545_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio97545_track_files);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio97545_track_titles);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio97545_track_descriptions);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio97545_track_types);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97545_playlist.json");
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Without a recycler view nothing happens. The first call creates the adapter with this
     * activity as click and context menu listener; later calls pass it the new playlist. The
     * scroll position comes back from listIndex, then pending auto-play follows the same rule as
     * onServiceConnected: only when the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create the list adapter, or give the existing one the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio97545);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Set the playlist in the adapter.
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        restoreListPosition();

        // Autoplay.
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist = false;
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // If requested, play the first track
                Playlist audioPlaylist = audioService.getPlaylist();
                isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named file holding PLAYLIST_MODE and REPEAT_MODE, unlike getPreferences, which is per
        // activity and holds the list position.
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolve the playlist mode: the mode stored under PLAYLIST_MODE; otherwise the playlist's
     * mode, then the audio service's mode, then sequential.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for text that is not a ShuffleMode name;
        // setShuffleMode writes name(), so its values match.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    /**
     * Restore the scroll position from previous run.
     */
    private void restoreListPosition() {
        // Reads listIndex, which defaults to 0 before the first save.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItemIndex);
            }
        }
    }

    /**
     * Save the scroll position and the playlist state.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, as for an empty list or no fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save the playlist state and the active index.
                    if (playlist != null) {
                        // playerState and currentTrack are written beside listIndex; commit()
                        // writes synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is playing;
     * most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so only newer levels ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expansion can start in onCreate before the options menu exists, so the request is remembered
     * and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears any remembered request so a later onCreateOptionsMenu does not show the
        // spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while no title
     * view is cached, which playTrack and onStop arrange by clearing trackTitleView. The progress
     * loop is removed before reposting so a single chain runs, and it starts only while playing
     * and when the time view exists.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // If the current track is available, show it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                // If no track is current, clear the time text.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting the
     * SAVE action for Radio97545_playlist.json; onStop and the PLAYLIST_LOADED handler call it.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.action.SAVE",
            null, this, Radio97545_PlaylistManager.class);
        playlistIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
            "Radio97545_playlist.json");
        Radio97545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the row position and its group id the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. Track info
     * is offered only for a non-null item, and an invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its flag.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97545_activity_title);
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
        return getResources().getStringArray(/* resource ID */R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from the write settings screen; instead of its result code, canWriteSettings
     * is checked again. On success the stored request continues to the storage permission,
     * otherwise it is dropped. Every code also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            /*
            Result of the write settings permission screen.
            */
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    // Cancel the pending request.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play the item on the current playlist.
            case R.id.play:
                // Play hands this screen's playlist to the service and starts from its current
                // index, or 0 without a playlist; pause and stop act on whatever the service is
                // playing.
                if (audioService == null) {
                    break;
                }

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), /* data URI */ null,
                    /* context */ this, audioService.getClass());
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.pause:
                if (audioService == null) {
                    break;
                }

                Intent pauseIntent = new Intent(audioService.getPauseAction(), /* data URI */ null,
                    /* context */ this, audioService.getClass());

                startService(pauseIntent);
                break;

            case R.id.stop:
                if (audioService == null) {
                    break;
                }

                Intent stopIntent = new Intent(audioService.getStopAction(), /* data URI */ null,
                    /* context */ this, audioService.getClass());

                startService(stopIntent);
                break;

            case R.id.prev:
                // While the service holds this playlist, prev and next go to the service;
                // otherwise they only move this list's selection and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), /* data URI */ null,
                        /* context */ this, audioService.getClass());

                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), /* data URI */ null,
                        /* context */ this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The toggle reads the resolved mode, so a stored PLAYLIST_MODE decides; any mode
                // other than SEQUENTIAL switches to SEQUENTIAL.
                if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu and the group id picks
     * the action; an id of -1 and unknown groups go to the base class, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // pendingItem is set before dialog 3 opens because onPrepareDialog starts the fetch
            // for it.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Settings write access comes first, then storage;
                    // requestWriteSettingsPermission returns through onActivityResult to
                    // requestStoragePermission with the same code and position.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            // An empty describeItem result falls back to the listening_to text
                            // with the station name.
                            String title = describeItem(item2);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a play intent for this position and playlist and attaches a pending intent
            // for reloading the playlist file. The play intent is then wrapped in a pending intent
            // and passed with the download request, directly to a bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY set. Live streams and items that cannot be downloaded
            // are skipped.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each pending intent gets a new request code from IdGenerator, since
                        // PendingIntent reuses an existing one whose request code and intent
                        // match.
                        int intentId = IdGenerator.next();

                        Playlist selectedPlaylist = playlist;
                        final String title = audioItem.title;

                        // Get a play intent.
                        Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                            /* data URI */ null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio97545_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", title);
                        }

                        // Get a playlist load intent.
                        Intent loadIntent = Radio97545_PlaylistManager.createLoadIntent(this,
                            "Radio97545_playlist.json");

                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                            playlistLoadIntent);

                        // Convert the play intent to a pending intent.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId,
                            playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action starts it with the same data as extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    /* data URI */ null, /* context */ getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;

            // Plain download with no playback, under the same downloadable and non-stream rule.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                /* data URI */ null, /* context */ getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row exactly like a tap.
            case 14:
            case 15: // play
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; any other row does nothing.
                if (audioService != null && playlist != null) {
                    boolean isSameUri = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean shouldPause = isSameUri && playlist.isCurrentIndex(position);
                    if (shouldPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), /* data URI */ null,
                            /* context */ this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isSameUri = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean shouldStop = isSameUri && playlist.isCurrentIndex(position);
                    if (shouldStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), /* data URI */ null,
                            /* context */ this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the service's current track the playback is reset as well as its stored
            // progress; any other row resets only its stored progress, which needs the cache
            // service. The rows redraw only when something was reset.
            case 18: // reset progress
                boolean progressReset = false;
                if (audioService != null && playlist != null) {
                    boolean isSameUri = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean shouldStop = isSameUri && playlist.isCurrentIndex(position);
                    if (shouldStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service deletes directly; otherwise the DELETE action is started with
            // the item's uri.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                /* data URI */ null, /* context */ getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97545_activity_title);

        /*
        Inflate the control layout resource into the stub.
        */
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // Get the dynamic list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not set, so a value already present is kept.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, so the keys must match there, LastBad7Html
        // included. A saved pending item means a fetch was under way, which counts as getting
        // track info.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back to the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack applies only on a fresh start, so recreation never replays it;
            // autoPlayPending is set only on a fresh start that did not come from the
            // notification.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding no new load starts, and its broadcast
        // is left to deliver the playlist. Expandability is worked out here only on a fresh start,
        // since a restored state already holds it.
        if (Radio97545_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97545_track_types,
                    R.array.Radio97545_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If it is expanding the playlist, show the progress spinner.
            if (Radio97545_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // See if it has any expandable tracks.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio97545_track_types,
                R.array.Radio97545_track_files);

            if (playlistExpandable) {
                // Needs refresh if it can be expanded.
                needRefreshAction = true;

                // Load the playlist from the disk file, at most a day old.
                long maxAgeMilliseconds = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Accept any age while the track info is being shown.
                    maxAgeMilliseconds = 0;
                }

                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // The playlist is static, so build it from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A static playlist is built synchronously from the four resource arrays and shown
                // at once, with no broadcast round trip.
                builder.path = "Radio97545/radio_playlist_468639_504518_97545";
                builder = builder.addTracks(this,
                    R.array.Radio97545_track_files,
                    R.array.Radio97545_track_titles,
                    R.array.Radio97545_track_descriptions,
                    R.array.Radio97545_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Refresh the list with the current information.
                refreshList();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertisement.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color the controls from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before every show, so content is filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, /* xml file root */ null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // onPrepareDialog fills the view only while showingTrackInfo is set,
                            // and the flag is saved with the instance state, so OK and cancel both
                            // clear it.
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

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog
                        // only while a task is running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the task's thread; the pending item is dropped as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshList, run when the expanded list
            // arrives, scrolls back to it.
            case R.id.refresh:
                // Start the expander. When it has finished it will notify the receiver.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share the service's current track if there is one, else the playlist's.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String desc = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared; with no text at all, the
                    // listening_to text with the station name is used.
                    if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, desc);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = describeItem(item2);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), /* data URI */ null,
                        /* context */ this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playlist state are saved each time the screen leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Each section (artist, album, year, status, description) shows its heading,
                // divider and text only for a non-empty value and hides all three otherwise; an
                // empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout the content has no height and the offset would be
                            // clamped.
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
                break;
            case 3: // getting track info
                // Starts the fetch for pendingItem. Streams use StreamInfoTask, assets use
                // AssetInfoTask and other files FileInfoTask. Every listener closes this dialog:
                // a stream's in showTrackInfo, a file's or an asset's tags in TrackInfoResponder, a
                // failed stream lookup with the error toast. With no pending item the dialog is
                // removed on a later handler pass.
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        // A stream URL that failed last time shows empty info instead of a new
                        // lookup.
                        if (isDifferentBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only those two codes record the URL, so other failures let
                                    // the next request try again.
                                    if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
                                        lastBadHtml = url;
                                    }
                                    pendingTask = null;
                                    pendingItem = null;
                                    new ToastTrackInfoFailure(Radio97545.this).run();
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        // The tags (artist, album, year) go to the dialog through the responder.
                        TrackInfoCallback listener = new TrackInfoResponder(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String assetFilename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name, e.g. folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                // openFd fails with an IOException for a missing or compressed
                                // asset, which the catch turns into empty info.
                                assetInfoTask.execute(getAssets().openFd(assetFilename));
                            }
                            catch (IOException err) {
                                err.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            pendingTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // Nothing to fetch, so dismiss the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked because each request asks for one permission, and
        // the position comes from pendingItemIndex since the callback does not carry it. Any
        // result, granted or denied, ends the pending request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int itemIndex = pendingItemIndex;
                    int perm = android.media.RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(itemIndex, perm);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int itemIndex = pendingItemIndex;
                    int perm = android.media.RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(itemIndex, perm);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int itemIndex = pendingItemIndex;
                    int perm = android.media.RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(itemIndex, perm);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cancel the pending request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again,
        // SAVED reloads the file, and other statuses keep the current list.
        if (playlistExpandable) {
            AdManager.refresh();

            // See if the playlist should be expanded again or reloaded.
            PlaylistStatus status = Radio97545_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is not older than a day.
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated with retained state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // pendingItem is stored only while a fetch is pending, and the scroll offset only while
        // the dialog shows, so onCreate falls back to 0 otherwise.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already requested, using the START action with
        // PLAYER_TYPE 3. Each receiver below is created and registered only while its field is
        // null, and onStop unregisters and nulls it, so repeated start and stop never register one
        // twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Bind to the audio service.
            Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START",
                /* data URI */ null, /* context */ this, AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) { // receiver not created
            /*
            Receive the audio service's state, position, text and error broadcasts.
            */
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { // receiver was created
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop, so this can refresh the UI from the earlier service object
        // before the new binding reports back.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an expandable playlist is saved, and not while the manager is saving or expanding.
        if (playlistExpandable) {
            // Don't save while the playlist manager is saving or expanding.
            if (!(Radio97545_PlaylistManager.isSavingOrExpanding(this))) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending binding is undone too, so the connection does not leak and onStart binds
        // afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Stop blinking; onServiceConnected starts it again while the playlist is paused.
        if (blinkHandler != null) {
            if (timeCurrentView != null) {
                blinkHandler.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Stop the progress updates; syncPlayerUi in onStart starts them again while playing.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Unregister the local broadcast receivers.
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

        // Free references.
        trackTitleView = null;
        seekBar = null;

        // Drops the spinner and any remembered spinner request.
        hideRefreshAction();
    }

    /**
     * -1 for the color means no swatch color, leaving the control bar's background unchanged; the
     * tint follows applyToolbarTheme's rule, where -1 takes the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTint) {
        /*
        Update the player controls with the computed toolbar colors.
        */
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; neither
     * action changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces the activity's, gets the stored repeat mode and the
     * resolved shuffle mode, is mapped into the service and shown. A missing one is expanded, and
     * an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds this one, and only then is the new list handed over unconditionally
                // below.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isSamePlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                SharedPreferences prefs = getAudioPreferences();
                String storedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // valueOf throws for text that is not a RepeatMode name; setRepeatMode stores
                // name(), so its values match.
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                // The loaded list always gets the stored repeat mode (OFF when none is stored)
                // and the resolved shuffle mode, whatever was saved with it.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist savedPlaylist = Radio97545_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist keeps the service's current track selected,
                    // refreshList redraws and may auto-play, and savePlaylist writes the list back
                    // with its new modes.
                    updateServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (isSamePlaylist) {
                        // audioService is non-null here, since isSamePlaylist stays false without
                        // a service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the player state in case it is playing.
                    syncPlayerUi();

                    // Blink the time if paused.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was loaded, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since expansion was requested
                // with SAVE_AFTER_EXPANDING; the spinner hides even when no playlist arrived.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isSamePlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                SharedPreferences prefs = getAudioPreferences();
                String storedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist expandedPlaylist = Radio97545_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.Radio97545.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The STATUS text must name a PlaylistStatus or valueOf throws; only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so playback from another
     * screen never touches this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!(isPlayingCurrentPlaylist())) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                // The STATE extra must name a PlaybackState; valueOf throws otherwise, including
                // for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed time before
                        // playback starts.
                        updatePlayPauseButtons(true);

                        // Stop blinking.
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear seekbar and time text.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset UI to idle.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking.
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared unless it is still the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // syncPlayerUi restarts the one-second progress loop.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking.
                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // The progress loop ends by itself on pause because it reposts only while
                        // playing; blinking takes over.
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows redraw after every state change so their status follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition =
                        intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String desc = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder.
                if (desc == null || desc.length() == 0) {
                    desc = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, clear the text unless it is still the initial no_track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            desc = "";
                        }
                    }
                }
                setTrackTitle(desc);
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error message replaces the title until the next text arrives.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the
     * audio service's current track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; doInBackground runs off the main
         * thread, onPostExecute on it.
         */
        Radio97545 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cached files count only when NetworkState allows caching, and queued downloads
                // start only when it allows downloading.
                boolean canReadCache = NetworkState.isCachingAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist the comparison item is AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry whose file is missing or may not be read is
                                // marked incomplete; a DOWNLOADED entry not yet completed becomes
                                // completed when its file is readable, otherwise returns to NONE.
                                if (cacheItem.completed) {
                                    if (!(canReadCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading when downloads are allowed and
                                // the item can be downloaded; a PLAYING or STREAMING entry that is
                                // not the service's current track is set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item in this playlist gets STREAMING or
                            // PLAYING while playing and PAUSED while paused; any other service
                            // state leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only file completion is reconciled; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
