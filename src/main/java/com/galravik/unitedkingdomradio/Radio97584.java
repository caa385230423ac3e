/*
 * Shows a radio station's track list and drives a bound audio playback service from it. Local
 * broadcasts keep the list, the play and pause buttons, the title line and the timer in step with
 * the service. onCreate either builds the playlist at once from resource arrays, or asks a
 * playlist manager service to load or expand it; the result comes back as a broadcast that swaps
 * in the manager's current playlist, hands it to the audio service and refreshes the adapter.
 * onStart binds the audio service and registers the receivers, and onStop undoes both, so service
 * calls sit behind null checks on audioService. A pending auto-play request from the launching
 * intent is consumed by whichever of onServiceConnected and refreshPlaylistAdapter first runs with
 * both a playlist and a service. Context menu entries set sounds after write-settings and storage
 * permission steps, share text, manage cached downloads, or fetch track info through a progress
 * dialog, a background task and an info dialog.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. onCreate and refreshPlaylistAdapter pass
 * `this` to the buttons and to the adapter.
 */
public class Radio97584 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean ready = true;
    /**
     * Ids for the managed dialogs. showDialog, onCreateDialog and onPrepareDialog all switch on
     * them, so the two values must differ.
     */
    private static final int INFO_DIALOG    = 2;
    private static final int PROGRESS_DIALOG= 3;

    // for the track info context menu item
    private static final int CONTEXT_GROUP_INFO  = 6;

    // ringtone, notification, alarm and share context menu items
    private static final int WRITE_SETTINGS_REQUEST= 50;
    /**
     * These group ids double as runtime-permission request codes. requestSetSound passes them to
     * requestPermissions, and onRequestPermissionsResult switches on the same values to pick the
     * RingtoneManager type. WRITE_SETTINGS_REQUEST is the separate startActivityForResult code
     * checked in onActivityResult.
     */
    private static final int CONTEXT_GROUP_RING    = 1;
    private static final int CONTEXT_GROUP_NOTIFY  = 2;
    private static final int CONTEXT_GROUP_ALARM   = 3;
    private static final int CONTEXT_GROUP_SHARE   = 4;

    // Audio cache context menu items
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD   = 11;
    /**
     * Cache groups are handled in onContextItemSelected, where the menu item id carries the
     * playlist index of the row.
     */
    private static final int CONTEXT_GROUP_CACHE_PIN        = 12;
    private static final int CONTEXT_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_CACHE_DELETE     = 19;

    // playback control context menu items
    private static final int CONTEXT_GROUP_RESUME   = 14;
    /**
     * RESUME and START share one case and both simply call playTrackAt with the row index.
     */
    private static final int CONTEXT_GROUP_START    = 15;
    private static final int CONTEXT_GROUP_PAUSE    = 16;
    private static final int CONTEXT_GROUP_STOP     = 17;
    private static final int CONTEXT_GROUP_RESTART      = 18;

    /**
     * Both analytics hooks return fixed values: the activity title resource and the literal type
     * "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97584_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The parent class names come straight from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared static checker, which is given this activity and the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultId. The share paths use it to
     * name the station when no track text can be built.
     */
    int stationIndex = -1;

    // used when the RequestPermission dialog is shown
    private int pendingRequestType = -1;
    /**
     * -1 in both fields means no sound request is waiting. Every exit path clears the two fields
     * together, so a stale index can never pair with a new request type.
     */
    private int pendingTrackIndex = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Player and playlist
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's playlist. It can be replaced by the service's own instance in
     * onServiceConnected when both are the same list, and by the manager's current playlist when a
     * LOADED or EXPANDED broadcast arrives.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set and cleared only by cacheConnection. The context menu falls back to startService intents
     * whenever cacheService is null.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Binding state of the audio service
    private boolean serviceBound = false;
    /**
     * bindingRequested is set before bindService so a second onStart does not bind again before
     * the connection arrives. onStop unbinds when either flag is set, then clears both.
     */
    private boolean bindingRequested = false;

    // The ListView and its LayoutManager
    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept so saveListPosition and restoreListPosition can read and set the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Some UI widgets
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById when first needed. onStop nulls
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast is reused by showToast, so a new message replaces the one still showing
     * instead of queuing behind it.
     */
    private Toast toast = null;

    // colors applied to the music controls
    private int iconColor = -536870913;
    /**
     * Initial control colours. applyToolbarColor overwrites both from the theme or the toolbar
     * swatch.
     */
    private int secondaryIconColor = -536870913;
    private int controlsBackgroundColor;

    // which context menu options are offered
    private boolean ringtoneAllowed = false;
    /**
     * Flags that decide which items onCreateItemContextMenu adds. shareOnMenu decides whether the
     * toolbar share action is kept.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOnMenu = true;

    /**
     * Created on the thread that builds the activity. Task callbacks post dialog changes through
     * it so they run there.
     */
    private final Handler handler = new Handler();

    // display rotation at creation time
    private int rotation = -1;

    // menu item that shows progress while the playlist is being refreshed
    private MenuItem refreshItem;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet. onCreateOptionsMenu
     * checks it and starts the progress view once the item is created.
     */
    private boolean startProgressWhenReady;

    // is the "Refresh" menu option present?
    private boolean needRefreshAction;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    // If true, the track info dialog is showing
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View infoDialogView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved across recreation and reset to 0
     * whenever new info is shown.
     */
    int scrollY;

    // track info currently shown
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * All six strings are written to and read back from the instance state, so a recreated info
     * dialog shows the same text.
     */
    String trackInfoDescription;

    // audio item on which the user requested track info
    AudioItem trackInfoItem;

    // Background task that gets track info
    TrackInfoTask trackInfoTask;

    /**
     * Address of the last stream whose status lookup failed; isNewHtml skips a new lookup for that
     * address. It is volatile, so a write from the task callback's thread is seen by later reads
     * on another thread. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // If the playlist can be expanded, enable the Refresh button
    private boolean playlistExpandable;

    // If true, start playback with the first track once the service is connected.
    private boolean autoPlay;

    // Index of track to auto-play, taken from the launching intent
    private int autoPlayTrack = -1;

    // Receives broadcasts from the player service
    private AudioServiceReceiver audioServiceReceiver;

    // Receives broadcasts from the SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    // Receives broadcasts from the Playlist Manager
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Fetched in onCreate. Receivers are registered on it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager localBroadcast;

    // Status text currently shown as the track title
    private String statusText;

    /**
     * Format the "listening to" text for the given track, adjusting for empty fields.
     */
    private String formatNowPlaying(AudioItem playingItem) {

        // Empty fields and their separators are dropped. Title "Song", no album, artist "Band" and
        // year "1999" give "Song (Band, 1999)"; with no album, artist or year there are no
        // brackets. The URL follows after a space. Without a title, only the URL is used. A
        // non-empty text goes through the listening_to resource; an empty one gives "".
        String nowPlaying = "";
        if (playingItem != null) {
            // Only a non-empty title starts the text with metadata; otherwise the else branch
            // falls back to the URI alone.
            String playingTitle = playingItem.title;
            if (playingTitle != null && playingTitle.length() > 0) {
                nowPlaying = playingTitle;
                String album = playingItem.album;
                String artist = playingItem.artist;
                String year = playingItem.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying += " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // The URI is appended only when the item reports a shareable URI. In the
                // title-less branch below, the URI is used without that check.
                if (playingItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += playingItem.uri;
                }
            } else {
                String url = playingItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = playingItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Set the selected item as a sound, asking for permission to write to external storage first if needed.
     *
     * @param requestType one of the ringtone, notification or alarm context menu groups.
     * @param itemIndex the 0-based index of the selected item.
     */
    private void requestSetSound(int requestType, int itemIndex) {

        // The request is stored before any permission check because onRequestPermissionsResult and
        // onActivityResult only receive a request code and must find the track index here.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = itemIndex;

        // With the permission already granted, the sound is applied at once in the else branch
        // below; otherwise the user is asked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, an explanation dialog comes first,
            // and the system request follows only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the context group stored in
                                        // pendingRequestType, so the result callback knows which
                                        // sound type was asked for.
                                        ActivityCompat.requestPermissions(Radio97584.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user pressed "Cancel", fall through ...

                                    default:
                                        // no permission, so clear the pending request
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        // pressing Back or touching outside a Dialog is the same as Cancel.
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No rationale needed, so the system permission prompt is shown directly, using
                // the group constant as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // The group value picks the RingtoneManager type. A group outside these three sets
            // nothing but still clears the pending request.
            switch (requestType) {

                case CONTEXT_GROUP_RING:
                    // permission already granted; go ahead and set it as requested
                    applySetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_GROUP_NOTIFY:
                    applySetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_GROUP_ALARM:
                    applySetSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clear request pending flag
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Permission callback.
     *
     * @param requestCode The request code.
     * @param permissions The list of permissions.
     * @param grantResults The results (denied/granted)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the context group given to requestPermissions, and the track comes
        // from pendingTrackIndex. For example, choosing "alarm sound" on row 4 stores index 4 and
        // requests with code 3; when the grant arrives with code 3, applySetSound(4, TYPE_ALARM)
        // runs. Any other code goes to super, and the pending request is cleared afterwards in
        // every case.
        switch (requestCode) {

            case CONTEXT_GROUP_RING: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_GROUP_NOTIFY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // clear request pending flag
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from Settings, Manage Write Settings
     *
     * @param requestCode The request code
     * @param resultCode The result ID.
     * @param data The intent (not used)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the system write-settings page. If writing is now allowed, the stored
        // request re-enters requestSetSound, which runs the second step, the storage permission
        // check. If writing is still not allowed, the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // the result code is not used; just check whether we can write or not
            if (canWriteSettings()) {
                // Both fields must be set; a request already cleared elsewhere is not replayed.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives.
     * The cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Connection to the audio player service. On connect, pass the playlist to the service
     * and start any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder exposes the service through serviceRef. The code below allows for get()
            // returning null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called before any playlist hand-over, so the controls show the service's current
            // state for this playlist as soon as the binding exists.
            updatePlaybackUi();

            if (audioService != null) {
                // A service left paused on this playlist restarts the blinking timer, which onStop
                // had stopped.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // pass the playlist, if any, from the activity to the Player service
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, simply adopts the activity's
                    // list. A different non-empty playlist in the service is left untouched, so
                    // whatever it is playing continues.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // The same player-type value 3 is written wherever this activity hands a
                        // playlist or a command to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(audioPlaylist)) {
                        // same playlist: use the service's instance, which has the playing status
                        playlist = audioPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must switch to the service's instance too; otherwise the
                        // rows would show a copy that never receives playback updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }

                    // Pending playback waits for this point because playTrackAt does nothing
                    // without a service. The explicit index is preferred over auto-play, and both
                    // are reset so a later reconnect does not start playback a second time. This
                    // runs only when the activity already has a playlist; otherwise
                    // refreshPlaylistAdapter takes up the request once the playlist arrives. As there,
                    // playback starts only when the service is stopped, or paused on a different
                    // playlist.
                    boolean canStart = audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: launched with AutoPlayTrack 2 while the service is stopped, this
                    // plays index 2. If the service is playing, nothing starts but the request is
                    // still consumed.
                    if (autoPlayTrack >= 0) {
                        // play was pending service connection: do it now
                        if (canStart) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlay = false;
                    } else if (autoPlay) {
                        if (canStart) {
                            playTrackAt(0);
                        }
                        autoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Unlike the audio connection, the service reference is used without a null check.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file as the active one, then passes this activity's own
            // cache file name to mergeAndDeleteCache.
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio97584_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The handle is dropped with the binding, since it belongs to the service that went
            // away.
            cacheHandle = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the time and each later tick flips it. After
        // stopping, callers force VISIBLE because the last tick may have left the time hidden.
        private boolean visible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
                visible = !visible;
            }
        }
    });

    /**
     * Broadcast receiver for events sent by the audio player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of some other list never moves these controls.
            if (!isPlayingThisPlaylist()) {
                // current track not in this playlist so do not respond
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String action_state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(action_state)) {

                    // Preparing already counts as playing for the buttons, so pause is offered
                    // while the stream connects. The seek bar and timer go back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // stop blinking and show the timer
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // stop blinking and show the timer
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already shows the "no track"
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        // updatePlaybackUi reposts progressUpdater, which keeps the timer moving
                        // once a second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // stop blinking and show lapsed time while the track is playing
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Pausing only swaps the buttons and starts blinking; the timer keeps its last
                    // value.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Each state change redraws every row, so the per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches show the same formatted time; the seek bar is moved only when
                    // it is still attached.
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // An empty text from the service becomes the "no track" string. A non-empty text
                // is blanked while the service is stopped, matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // track title should not appear when playback is stopped
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for events sent by the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver to get the result of the "Set Ringtone Service"
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for events sent by the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded. Use it and initialize the UI from it.

                boolean playingSamePlaylist = (audioService != null
                        && (
                        audioService.getPlaylist() == null
                                ||
                                audioService.getPlaylist().isSamePlaylist(playlist)
                ));

                // start out with the stored repeat mode
                Playlist.RepeatMode lastRepeatMode = getDefaultRepeatMode();

                // Repeat comes from getDefaultRepeatMode and shuffle from getDefaultShuffleMode,
                // the stored choices, so the previous list's modes are not carried over.
                Playlist.ShuffleMode lastShuffleMode = getDefaultShuffleMode();

                // The manager keeps the loaded list in a static slot. A null there leaves the
                // activity's current playlist in use.
                Playlist newPlaylist = Radio97584_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    // sync the two playlists, including currentIndex
                    syncPlayer(playlist);

                    // make sure the list has the new playlist so it gets updated
                    refreshPlaylistAdapter();

                    // The freshly loaded list is written back through the manager at once.
                    savePlaylistFile();

                    // Hands the new list to the service only when the service had no list or was
                    // on this one, so another activity's playback is not replaced.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded, so expand it instead
                expandPlaylist();

            } else if ("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same sequence as LOADED, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding. The refresh progress
                // icon is stopped whether or not a playlist arrived.
                boolean playingSamePlaylist = (audioService != null
                        && (
                        audioService.getPlaylist() == null
                                ||
                                audioService.getPlaylist().isSamePlaylist(playlist)
                ));

                Playlist.RepeatMode lastRepeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode lastShuffleMode = getDefaultShuffleMode();

                Playlist newPlaylist = Radio97584_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    // sync the two playlists, including currentIndex
                    syncPlayer(playlist);

                    refreshPlaylistAdapter();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();

            } else if ("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws if the extra is not a status name. Only
                // ERROR_EXPANDING stops the refresh progress icon; other errors leave it running.
                String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {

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

    /**
     * Called when an item in the list is clicked: play the selected track.
     *
     * @param position The index of the item in the playlist that was selected.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu for a track.
     *
     * @param menu     The menu to be shown for the track.
     * @param position The position of the track in the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each menu item's id is the playlist position, which onContextItemSelected reads back
        // with getItemId. An invalid position yields an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the header then falls back
                // to a generic title.
                menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone option also needs telephony hardware, as reported by hasPhone.
                if (hasPhone()) {
                    menu.add(CONTEXT_GROUP_RING, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFY, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Respond when the user selects a context menu option.
     *
     * @param item The menu item that was selected.
     * @return true if the event has been consumed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index put there by onCreateItemContextMenu; -1 marks an item
        // this code did not add, which goes to super.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();

        switch (group) {
            /*
             * Track Information dialog
             */
            case CONTEXT_GROUP_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the lookup task.
                        trackInfoItem = trackItem;

                        // the track info is fetched when the progress dialog is prepared
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            /*
             * Set as Ringtone option
             */
            case CONTEXT_GROUP_RING:
                // Setting a sound is a two-step chain. First the system write-settings permission,
                // via a settings page that returns to onActivityResult, then the storage
                // permission in requestSetSound. The pending request fields carry the index across
                // both steps.
                if (ringtoneAllowed) {

                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_GROUP_RING, index);

                    } else {
                        requestWriteSettings(CONTEXT_GROUP_RING, index);
                    }
                }
                break;

            /*
             * Set as Notification Sound option
             */
            case CONTEXT_GROUP_NOTIFY:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_GROUP_NOTIFY, index);

                    } else {
                        requestWriteSettings(CONTEXT_GROUP_NOTIFY, index);
                    }
                }
                break;

            /*
             * Set as Alarm Sound option
             */
            case CONTEXT_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_GROUP_ALARM, index);

                    } else {
                        requestWriteSettings(CONTEXT_GROUP_ALARM, index);
                    }
                }
                break;

            /*
             * Share this item
             */
            case CONTEXT_GROUP_SHARE:
                // Share text is the formatted track text. When that is empty, it falls back to
                // "listening to" plus the station name from stationIndex.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String nowPlaying = formatNowPlaying(shareItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            /*
             * Download the item into the cache and play it when done.
             */
            case CONTEXT_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be cached. Other rows silently do
                    // nothing.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // PendingIntent that starts the track once it is downloaded
                        int pendingId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent loadIntent;
                        Intent pendingIntent;

                        // This service intent replays the play command for this track and playlist
                        // once the download completes.
                        pendingIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, Radio97584.this, AudioService.class);
                        pendingIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                        pendingIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            pendingIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        pendingIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97584_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            pendingIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent, which reloads this playlist from its JSON file,
                        // is nested inside, so the service can rebuild the list if the activity is
                        // gone.
                        loadIntent = Radio97584_PlaylistManager.createLoadIntent(Radio97584.this, "Radio97584_playlist.json");
                        pendingIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio97584.this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playOnComplete = PendingIntent.getService(Radio97584.this, pendingId, pendingIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (playOnComplete != null) {
                            if (cacheService != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent starts the service with the same URI and the
                                // play-on-complete intent.
                                cacheService.downloadItem(trackItem.uri, false, true, playOnComplete);

                            } else {
                                // service not bound, so start it now
                                Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", playOnComplete);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            /*
             * Like "Download", but without playing afterwards.
             */
            case CONTEXT_GROUP_CACHE_PIN:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Same eligibility as Download, but with AUTOPLAY false and no completion
                    // intent, so the file is only kept.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);

                            startService(downloadIntent);

                        } else {
                            cacheService.requestDownload(trackItem.uri);
                        }
                    }
                }
                break;

            /*
             * Cancel download request
             */
            case CONTEXT_GROUP_CACHE_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; when unbound the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            /*
             * Play the item
             */
            case CONTEXT_GROUP_RESUME:
            case CONTEXT_GROUP_START: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            /*
             * Pause the selected track if it is the current one.
             */
            case CONTEXT_GROUP_PAUSE: {
                // Pause and Stop act only when this row is the current track of the playlist the
                // service holds; on any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio97584.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            /*
             * Stop the selected track if it is the current one.
             */
            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Radio97584.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            /*
             * Restart an item from the beginning
             */
            case CONTEXT_GROUP_RESTART: {
                // For the current track, playback is reset and the cached progress zeroed. For any
                // other row, only the cached progress is zeroed, and only with a bound cache
                // service. The rows are redrawn only if something changed.
                boolean itemPlayed = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        itemPlayed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        itemPlayed = true;
                    }

                    if (itemPlayed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            /*
             * Delete cached item
             */
            case CONTEXT_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService == null) {

                            Intent deleteIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", trackItem.uri);

                            startService(deleteIntent);

                        } else {
                            cacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        // Every handled group reports the event consumed, even when its checks led to no action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97584_activity_title);

        // The controls come from a ViewStub. With the inflated id set to NO_ID, the inflated
        // layout keeps its own id, which is later looked up as R.id.music_controls.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();

            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may not exist in every layout, so each listener is set only when the view is
        // found.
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

        // Create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex only names the station in share text; the default id is used when nothing
        // set it.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        // restore the saved instance state, if any
        boolean haveTrackInfo = false;
        // haveTrackInfo is true if the info dialog was showing or a lookup was in progress when
        // the state was saved. Either case makes the playlist load below accept a saved list of
        // any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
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
            // The track index from the intent is honoured only on a fresh start, so recreating the
            // activity after rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play starts the first track on a fresh launch, but not when the activity was opened
        // from the playback notification.
        autoPlay = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, its broadcast will bring the list, so
        // nothing is requested again.
        if (!Radio97584_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97584_track_types,
                    R.array.Radio97584_track_files);

            // loadPlaylist receives 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, as the maximum
            // age of the saved list, or 0 while track info is pending.
            if (playlistExpandable) {
                // to update the playlist, show the refresh action in onCreateOptionsMenu
                needRefreshAction = true;
                // Load the playlist; the result comes back as a broadcast.
                loadPlaylist(showingTrackInfo || haveTrackInfo ? 0 : 24L * 60L * 60L * 1000L);

            } else {
                // Just copy the static track array from resources into the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built synchronously from the resource arrays. The same
                // path string is used by expandPlaylist.
                expander.path = "Radio97584/radio_playlist_468639_504518_97584";
                expander = expander.addTracks(this,
                        R.array.Radio97584_track_files,
                        R.array.Radio97584_track_titles,
                        R.array.Radio97584_track_descriptions,
                        R.array.Radio97584_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = getDefaultShuffleMode();

                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                // Gives the new list to the adapter and may start pending auto-play if the service
                // is already bound.
                refreshPlaylistAdapter();
            }

        } else {
            // On recreation the restored expandable and refresh flags are kept; they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97584_track_types,
                        R.array.Radio97584_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If it is already expanding, start the progress icon.
            if (Radio97584_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save rotation
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes applyToolbarColor take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * A named private preferences file, separate from getPreferences, holding the PLAYLIST_MODE
     * and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return the shuffle mode to use for a new playlist.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        // Order: stored preference, then the current playlist's mode, then the service's, then
        // SEQUENTIAL. For example, a stored "SHUFFLE" gives SHUFFLE whatever the playlist says.
        // valueOf throws if the stored text is not a mode name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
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
     * @return the repeat mode to use for a new playlist.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Without a stored choice the repeat mode is OFF. Unlike shuffle, the current playlist and
        // the service are not consulted.
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // Managed dialogs are created once per id and reused, so the view is kept in
            // infoDialogView. Both OK and cancel clear showingTrackInfo, so the dialog is not
            // reopened after recreation.
            case INFO_DIALOG: {
                // the contents are filled in onPrepareDialog()
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // Cancelling the spinner cancels the lookup task and removes the dialog, so the next
            // showDialog creates it again and onPrepareDialog starts a new lookup. With no task
            // running, cancelling only dismisses it.
            case PROGRESS_DIALOG: {
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // cancel the running track info task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean ok = false;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareOnMenu is set, the share item always shows in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareOnMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so showRefreshAction can swap in the progress view. A deferred
        // request from before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result comes from the base class's three-argument overload.
        ok = super.onCreateOptionsMenu(inflater, menu, ok);

        return ok;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled so its callback does not show dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;

            case R.id.refresh:
                // save list position and reload the playlist
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;

            // share what is playing, or the current track of this playlist
            case R.id.share:
                // Text source in order: the service's current track, which may belong to another
                // playlist; then this playlist's current item; then the station name. Example:
                // service text "Song" with a shareable URI U gives listening_to("Song") + " " + U.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                ok = true;
                break;

            // The shuffle cases leave ok false, so the item also goes to super after the mode is
            // set.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat choices are applied only when a playlist exists; otherwise they fall through
            // to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                }
                break;
        }
        return ok || super.onOptionsItemSelected(item);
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
        int id = view.getId();
        // Play hands the whole playlist to the service and starts the current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is on this playlist it moves tracks itself. Otherwise only the local
            // current index moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Without a playlist, the stored default mode decides which way the toggle goes.
            if ((playlist != null ? playlist.shuffleMode : getDefaultShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, so returning to the activity or a refresh restores
        // the same scroll.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status rebuilds the list;
        // a SAVED one reloads it, accepting a file up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97584_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved, so onCreate knows track info was pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored value is not written.
        if (showingTrackInfo && infoDialogView != null) {
            // Get the scroll position within the dialog
            View v = infoDialogView.findViewById(R.id.scrollview);
            if (v != null) {
                scrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, so preference changes take effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && ! bindingRequested) {
            bindingRequested = true;
            Intent bindIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so each start/stop pair registers it once.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter1 = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter1);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter3);
            }
        }

        // Update the play/pause buttons and current time display
        updatePlaybackUi();
    }

    /**
     * Save the playlist if needed, unbind from the service and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, since those
        // runs save it themselves.
        if (playlistExpandable && !Radio97584_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A connection that came up or is still pending is unbound. Resetting bindingRequested
        // lets the next onStart bind again.
        if (serviceBound || bindingRequested) {
            // unbindService is also called when the connection is still pending, which cancels the
            // request.
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false; // allow it to be re-bound
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI references as they are no longer valid
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // stop blinking and show the timer; onServiceConnected restarts it for a paused service
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // The refresh progress is reset, so after a restart it returns only when a new expand
        // calls showRefreshAction.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background as it is; the foreground colour is
        // always applied.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The layout is supplied through this hook rather than from onCreate.
        setContentView(R.layout.audio_main);
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Updates the controls only when the service is on this playlist; another playlist's playback
     * leaves them alone.
     */
    private void updatePlaybackUi() {

        // Update seekbar and timer if the current playing item is from the current playlist
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {

                    // The title is pulled from the service only when the view is not cached, which
                    // is the case after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    setCurrentTime(seekPosition != -1
                            ? TimeFormatter.format(seekPosition) : "0:00");

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing before posting keeps at most one updater queued on this
                            // view, however often this runs.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * Check if the playlist is the one that is currently playing
     */
    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, there is a playlist, and isSamePlaylist matches it
        // with the service's list.
        return (audioService != null) &&
                playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Pass the new playlist to the audio service, keeping the current track if it is still in it.
     *
     * @param newPlaylist the playlist to hand over to the service
     */
    private void syncPlayer(Playlist newPlaylist) {

        // Without a service the new list is only kept in the activity; onServiceConnected hands it
        // over later.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null) {

            // New playlist: clear history
            Playlist.checkState();

            // At both call sites `playlist` already is newPlaylist, so this asks whether the
            // service holds that very object. A different list that is not the same playlist is
            // left alone, and the method returns without handing anything over.
            if (!playingPlaylist.equals((Object) playlist)) {
                if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // keep the current track
                int currentIndex = playingPlaylist.getCurrentIndex();
                // The current position is carried over. The service's current item is searched by
                // item, then by URI, only if the old index does not point at that item. Example:
                // old index -1, current item at row 6 of the new list: indexOf gives 6 and the new
                // list's index becomes 6.
                if (currentIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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

                // An index still -1 after both lookups leaves the new list's own index unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The playback state is copied so the adapter can mark the playing row in the new
            // list.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * @return true if this app may write system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no user-granted write-settings permission, so writing is
        // always reported as allowed.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Ask the user to allow this app to write system settings.
     *
     * @param type The request type: ringtone, notification or alarm group.
     * @param index The index in the playlist of the track to set as a sound.
     */
    private void requestWriteSettings(int type, int index) {

        // Save data so it can be retrieved.
        pendingRequestType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the app's Write Settings page
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own write-settings page. The
                                // result returns to onActivityResult with WRITE_SETTINGS_REQUEST.
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user pressed "Cancel", fall through ...

                            default:
                                // Cancel, Back or an outside touch drops the stored request, so a
                                // later return from Settings replays nothing.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                // pressing Back or touching outside a Dialog is the same as Cancel.
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only or absent storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. The info dialog is refilled from the trackInfo fields each
        // time, and the progress dialog starts a lookup each time it is shown.
        if (id == INFO_DIALOG) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView textView;
                String trackInfoText = "";
                View infoLine;
                View heading;

                // title occupies its own view
                textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                // The title row is always shown, falling back to the "no title" text when
                // trackInfoTitle is empty.
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoText = trackInfoTitle;
                    } else {
                        trackInfoText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfoText);
                }

                // artist has a heading, a line and the text
                heading = infoDialogView.findViewById(R.id.artist_heading);
                infoLine = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, trackInfoShoutcast, description) is
                // shown with its heading and divider only when its text is non-empty, and hidden
                // with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album has a heading, a line and the text
                heading = infoDialogView.findViewById(R.id.album_heading);
                infoLine = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year has a heading, a line and the text
                heading = infoDialogView.findViewById(R.id.year_heading);
                infoLine = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast has a heading, a line and the text
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                infoLine = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description has a heading, a line and the text
                heading = infoDialogView.findViewById(R.id.description_heading);
                infoLine = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scroll = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be clamped to the old height.
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, scrollY);
                                }
                            });
                        }
                        // Returns early after a description. Sections follow a fixed order, and
                        // the description is the last one.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == PROGRESS_DIALOG) {

            // start fetching the track info for the selected item
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get a status-page lookup, unless the address is the one that last
                // failed. That case shows the dialog at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 keep the address in lastBadHtml; all
                                // other codes are dropped.
                                if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST) {
                                    lastBadHtml = url;
                                }
                                // The lookup ends with the error toast.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                new Radio97584ToastTask(Radio97584.this).run();
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        // The task runs in the background and reports through the callback. The
                        // progress dialog stays up until showTrackInfo or the error path finishes.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;

                // Files and assets share one callback, which receives the tag data read by the
                // task.
                TrackInfoCallback listener = new Radio97584TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed to the asset name. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        // openFd throws IOException if the asset cannot be opened as a descriptor.
                        // The catch then shows the dialog with empty info.
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;

                    } catch (IOException systemError) {
                        systemError.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            // Posted rather than run inline because onPrepareDialog is still
                            // inside showDialog for the progress dialog.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is not a live stream or an asset is read as a file path from its
                // URI.
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is simply removed on the next handler
            // turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Set the shuffle mode on both playlist instances and in the preferences.
     *
     * @param mode    The mode to set.
     * @param message The Toast message to display, or null for no message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

        if (playlist != null) {
            // The activity's list and the service's list may be separate objects, so both get the
            // mode. commit writes the preference synchronously.
            playlist.shuffleMode = mode;
        }

        Playlist backupList = (audioService != null) ? audioService.getPlaylist() : null;
        if (backupList != null) {
            backupList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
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
     * Set the repeat mode on the service, the playlist and the local preferences.
     *
     * @param mode    The mode to set.
     * @param message The Toast message to display, or null for no message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        // Repeat goes through the service's setter, while shuffle above sets the service
        // playlist's field directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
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
     * Show either the play or the pause button.
     *
     * @param playing true if a track from this playlist is playing, false otherwise.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        // `playing` counts only for this playlist. Exactly one of play and pause is visible: pause
        // while this list plays, play otherwise.
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param html the station address to check.
     * @return true if it differs from the last one stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        // Null never counts as new. Any address other than the last failing one does, including
        // when lastBadHtml is null.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Start playing the track at the given playlist index.
     *
     * @param index The playlist index of the track to start playing.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;

        if (playlist != null) {
            // The current index is set before the adapter lookup, so the list marks the row even
            // if no service is bound to play it.
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which holds the same list. A null there, such as an
        // out-of-range index, means nothing is played.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio97584.this, audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", index);
                startService(intent);

                // the title view is looked up again on the next update
                trackTitleView = null;

                // listen for audio service changes only when bound
                if (!serviceBound) {
                    // If not bound yet, the same play intent is used to bind, and
                    // onServiceConnected refreshes the controls once the connection arrives.
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Fill the track info fields and show the Track Info dialog.
     *
     * @param item The item the info is for.
     * @param info The stream info, or TrackInfo2.empty() if there is none.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // The lookup fields are cleared at once, so a Back press on the spinner no longer finds a
        // task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler because this is called from task callbacks. The
            // steps run in order: drop the spinner, fill the fields, reset the scroll, then show
            // the info dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    scrollY = 0; // reset scrollview

                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // The comparison with TrackInfo2.empty() is by reference; any other instance is treated as
        // real station data.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * @param key the cache key of an item.
     * @return true if the cached file for the key exists.
     */
    private boolean cachedFileExists(String key) {
        // False when no cache service is bound or the key is empty; otherwise existence is checked
        // at the path the service gives for the key.
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists();
    }

    /**
     * Set the status field.
     *
     * @param string The status string to be set.
     */
    private void setTrackTitle(String string) {
        // statusText is stored even when the view is missing, so it survives into the saved state
        // and the Stopped checks.
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    /**
     * Show the current playing time.
     *
     * @param string The formatted current time.
     */
    private void setCurrentTime(String string) {
        // The view is looked up lazily and cached; onStop keeps it so callbacks can still be
        // removed from it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Apply the given color to the music controls; -1 uses the toolbar theme's color.
     */
    private void applyToolbarColor(int color) {
        // -1 takes the toolbar theme's text colour. If the theme attribute does not resolve,
        // iconColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        secondaryIconColor = iconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The secondary colour becomes the theme's accent, with iconColor as the fallback
            // value passed in.
            secondaryIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Start the service that sets the item at the given index as a sound.
     *
     * @param index the playlist index of the item.
     * @param type a RingtoneManager type.
     */
    private void applySetSound(int index, int type) {
        // Checks run in order and each failure shows its own toast: storage mounted, playlist
        // present, valid index, not a live stream, and telephony for ringtones only. The service
        // then gets the item, the playlist folder and the RingtoneManager type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.action.LOAD",
                null, this, Radio97584_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97584_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97584_PlaylistManager.class);
        // A new playlist with the same path and modes as onCreate's static build is put in the
        // manager's static slot before the service starts. The track resource ids travel in the
        // intent for the service to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97584/radio_playlist_468639_504518_97584";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97584_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97584_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97584_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97584_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97584_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97584_playlist.json");
        // Asks the manager to save the expanded list itself, which is why the EXPANDED handler
        // does not save.
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by the EXPANDED broadcast or an ERROR_EXPANDING status.
        showRefreshAction();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97584.PlaylistManager.action.SAVE",
                null, this, Radio97584_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97584_playlist.json");
        // The manager reads the list from its static slot, so it must be set before startService.
        Radio97584_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Give the list the current playlist and start any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once. Later calls only swap its playlist, keeping the
            // listeners and row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97584));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play here needs both a playlist and a bound service; otherwise onServiceConnected
        // takes the request. As there, playback starts only when the service is stopped, or paused
        // on a different playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Both requests are consumed after one attempt, so a later refresh never starts
            // playback again.
            autoPlay = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Without a stored value the list scrolls to row 0.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is completely visible. 0 is stored instead, so the restore
            // scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences is this activity's private preferences file; "listIndex" is read
            // back by restoreListPosition.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's playback state and current index are stored alongside the
                    // scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        boolean pending;
        // With the refresh item present, the progress layout replaces its icon at once and no
        // deferred start remains.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            // the menu is not ready yet; start when it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        // Clearing the action view restores the item's normal icon.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reposts itself one second later while the service is playing, on the seek
            // bar or the time view. With no service, or once playback stops, the chain ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is written to the seek bar as is, while the time shows
                        // "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // only repeat while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    // only repeat while playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Return the localized name of the indicated ringtone type.
     *
     * @param type A valid RingtoneManager type.
     * @return the user-visible string name of the ringtone type.
     */
    private String getRingtoneLabel(int type) {

        int resId = 0;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Background task that brings the cache states of the playlist items up to date.
     * Returns true if any item state was changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads. It must be set before execute,
         * as doInBackground dereferences it.
         */
        Radio97584 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {

            Playlist currentPlaylist = radio.playlist;
            boolean updated = false;

            if (currentPlaylist != null && radio.cacheService != null) {

                // wifiOnly decides below whether completed entries keep their completed flag.
                // allowDownload decides whether queued entries are requested.
                boolean wifiOnly = NetworkState.isCachingAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist is false, so the state
                    // block at the end of the loop is skipped for every item.
                    AudioItem playingItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = radio.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for (int n = 0; n < nItems && ! isCancelled(); n++) {

                        AudioItem playlistItem = radio.playlist.getItem(n);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean playingThisItem = playlistItem.isSameTrack(playingItem);

                            if (radio.cacheService.isItemAvailable(url)) {
                                CacheItem cachedItem = radio.cacheService.getItem(url);

                                // A completed entry keeps its flag only if wifiOnly holds and its
                                // file exists; otherwise the flag is cleared. A DOWNLOADED entry
                                // that is not completed is either promoted to completed or reset
                                // to NONE.
                                if (cachedItem.completed) {
                                    if (!(wifiOnly && radio.cachedFileExists(cachedItem.fileName))) {
                                        radio.cacheService.setItemCompleted(url, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && radio.cachedFileExists(cachedItem.fileName)) {
                                        radio.cacheService.setItemCompleted(url, true);
                                    } else {
                                        radio.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // A queued entry is requested again when downloading is allowed
                                // and the track can be cached. A PLAYING or STREAMING entry that
                                // is not the current track is set to STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        radio.cacheService.requestDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !playingThisItem)) {
                                    // not the item being played
                                    radio.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // reflect the player state on the playing item
                            if (samePlaylist && playingThisItem) {
                                // The current track's entry mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused. Any other player
                                // state leaves it unchanged through the continue.
                                CacheItem.CacheState setState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        setState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        setState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    setState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setItemState(url, setState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completion checks run; the continue
                    // statements skip items that need no change.
                    int nItems = radio.playlist.size();
                    for (int n = 0; n < nItems && ! isCancelled(); n++) {

                        AudioItem playlistItem = radio.playlist.getItem(n);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            if (radio.cacheService.isItemAvailable(url)) {
                                CacheItem cachedItem = radio.cacheService.getItem(url);

                                if (cachedItem.completed) {
                                    if (wifiOnly && radio.cachedFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemCompleted(url, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && radio.cachedFileExists(cachedItem.fileName)) {
                                        radio.cacheService.setItemCompleted(url, true);
                                    } else {
                                        radio.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }

            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            // True if any entry was changed. onPostExecute uses it to decide whether to redraw.
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the list alone. Otherwise
            // every row is redrawn.
            if (!isCancelled() && ((Boolean) result) && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
