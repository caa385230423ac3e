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
import android.support.annotation.NonNull;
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
 * Handles clicks on its own control buttons and gets item clicks and context-menu creation from
 * PlaylistAdapter, because setupAdapter passes this activity to the adapter as all three
 * listeners.
 */
public class Radio97560 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One ParentChecker for every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker sharedListener = new AndromoActivity.ParentChecker();

    // Keys for SharedPreferences
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Holds the RepeatMode's enum name, which getStoredRepeatMode reads back with valueOf; when
     * nothing is stored, the mode is OFF.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Instance variables
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null, so a second registration
     * cannot happen.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. When audioCacheService is null, the download and delete
     * actions fall back to starting AudioCacheService with intents instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it, and onPostExecute skips the
     * adapter refresh once it is cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills the views inside it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved across recreation and applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by showTrackInfo (and by the tag callback for files),
     * saved in onSaveInstanceState and restored in onCreate. A null or empty string hides its
     * section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the fetch. It is saved as "GettingTrackInfo", and onCreate
     * treats a restored value as a reason to load the list with max age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info request failed with ERROR_REQUEST or
     * ERROR_NOT_STATUS_PAGE. isNewBadHtml compares against it so that stream is shown with empty
     * info rather than queried again. It is volatile because the error callback writes it and UI
     * code reads it.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the list is loaded or expanded through the playlist manager or built
     * directly, and whether onStop saves it and onRestart checks for a refresh.
     */
    private boolean playlistIsExpandable;
    /**
     * True on a fresh launch that did not come from the notification. Whichever of setupAdapter or
     * onServiceConnected first has both a playlist and a service consumes it and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
     * fallback passes it to StationNames.getName.
     */
    int accentColor = -1;
    /**
     * Whether the options menu keeps the refresh item; it is saved and restored so a recreated
     * screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
     * fields only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. When the service already holds the same list, this becomes
     * the service's own instance, so the current index and state are shared.
     */
    private Playlist playlist;
    private CacheHandle serviceConnectionState;
    /**
     * Null until the options menu exists; showRefreshAction defers the spinner through
     * progressRunning while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up only when a Stopped state arrives and cleared in onStop, so every use checks it
     * for null and falls back to updating the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Last title text passed to setTrackTitle, kept even when no view exists. It is saved across
     * recreation and compared with the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu shows it then. It is also saved and restored across recreation.
     */
    private boolean progressRunning;
    /**
     * Holds the request code 1, 2 or 3 (ringtone, notification, alarm) while a permission step is
     * in progress.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the list position of the track to apply once permissions allow it. Both pending fields
     * use -1 for nothing pending and are cleared together.
     */
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Default colors for the control icons and texts until applyToolbarTheme replaces them with
     * theme or swatch colors.
     */
    private int textColor = 0xdfffffff;
    private int textColorAccent = 0xdfffffff;
    /**
     * serviceBound is set in onServiceConnected, while serviceBindPending is set as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * While the ringtone, notification and alarm flags are false, the context menu omits those
     * entries and onContextItemSelected ignores their groups; shareEnabled gates the share entry
     * in the same way.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu shows the share item as an action or removes it.
     */
    private boolean shareMenuVisible = true;
    private boolean progressBlinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted to it from background callbacks touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastDisplayRotation = -1;
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time blinks
     * while playback is paused. It is started on Paused; code that stops it also sets the view
     * visible, because it may stop on an invisible tick.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });
    /**
     * Refreshes the elapsed time once a second while the service plays. It reposts itself on the
     * seek bar, or on the time view when there is no seek bar, and stops rescheduling once
     * playback stops. updateProgressUi restarts it, and onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                int pos;

                if (seekBar != null) {
                    pos = audioService.getPosition();

                    // A position of -1 means the service has none, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Rescheduling only while playing ends the loop on pause or stop; a later
                    // Playing state calls updateProgressUi to start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // setTimeText looks up timeCurrentView when it is missing, so by the time it
                    // is used for posting below it refers to the view if the layout has one.
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only when there is no saved
     * state; -1 means no track was requested.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Runs when bindService from onStart or playTrack completes. It adopts or supplies the
     * playlist and then handles any auto-play that setupAdapter could not perform without a
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference whose get() can return null, which is why each later
            // step checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons now that the service is reachable; this does
            // nothing when the service holds a different playlist.
            updateProgressUi();

            // If we are playing, and we are paused, we want to blink the progress indicator
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // The playlist may still be loading in the manager; if so, auto-play is left for
            // setupAdapter when the PLAYLIST_LOADED broadcast arrives.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with a non-empty list that is a different playlist keeps it, so
                // playback started from another screen is not replaced.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // If the service holds the same playlist, use the service's copy
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter activeAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (activeAdapter != null) {
                            activeAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has an empty (or null) playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we are auto-playing an item. As in setupAdapter, a track only starts
                // when the service is stopped, or paused on another playlist.
                boolean inCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a stopped service gives true; a service paused on another list
                // gives true; a service paused on this same list gives false, so coming back to a
                // paused track does not restart it.
                boolean canStart = audioService.isStopped() || (!inCurrent && audioService.isPaused());
                if (autoPlayTrackIndex >= 0) {
                    // Both flags are cleared, so the track starts at most once per launch.
                    if (canStart) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // Clear flags
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }

                    // Clear flag
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * On connection, selects "audio_cache.dat" as the active cache and then merges
     * "Radio97560_cache.dat" into it, in that order, so the merged entries land in the active
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97560_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the bound flag makes the download and delete actions fall back to intents.
            cacheServiceBound = false;
            serviceConnectionState = null;
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", empty album and
     * year "1999" give "Song (A, 1999)". A public uri is appended after a space. With no title,
     * the text is the uri alone, and a null item, or one with neither title nor uri, gives empty
     * text. A non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem currentItem)
    {
        String trackText = "";
        boolean haveName = false;
        boolean haveArtist = false;
        boolean haveAlbum = false;

        if (currentItem != null) {
            String name = currentItem.title;

            if (name != null && name.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String performingAndSource = currentItem.year;

                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                // haveName is set from the year field, so it controls whether the year is
                // appended.
                haveName = performingAndSource != null && performingAndSource.length() > 0;

                // Build up the track text
                trackText = name;

                // A parenthesis is added only when at least one of artist, album or year exists;
                // with artist "A" and album "B" only, the text becomes "Song (A, B)".
                if (haveArtist || haveAlbum || haveName) {
                    trackText += " (";

                    if (haveArtist) {
                        trackText += artist;

                        if (haveAlbum) {
                            trackText += ", " + album;
                        }

                        if (haveName) {
                            trackText += ", " + performingAndSource;
                        }
                    } else if (haveAlbum) {
                        trackText += album;

                        if (haveName) {
                            trackText += ", " + performingAndSource;
                        }
                    } else if (haveName) {
                        trackText += performingAndSource;
                    }

                    trackText += ")";
                }

                // The uri is appended only for items that report a shareable uri, separated by a
                // space, for example "Song (A) " followed by the uri.
                if (currentItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += currentItem.uri;
                }
            } else {
                String location = currentItem.uri;

                if (location != null && location.length() > 0) {
                    trackText = currentItem.uri;
                }
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Moves the set-as-sound action through the storage permission step. The code 1, 2 or 3
     * doubles as the permission request code so onRequestPermissionsResult can map the answer
     * back, and the position waits in pendingPermissionType. When the permission is already held,
     * the action runs at once; for example code 3 calls setAsRingtone with
     * RingtoneManager.TYPE_ALARM.
     */
    private void requestRingtonePermission(int ringtoneTypeId, int position)
    {
        pendingPermissionRequest = ringtoneTypeId;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains it first, and only
            // its positive button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // showConfirmDialog uses this listener for both buttons, so which
                                // tells OK from Cancel; anything but OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97560.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly; the pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(Radio97560.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneTypeId);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 is TYPE_RINGTONE, 2 is
            // TYPE_NOTIFICATION and 3 is TYPE_ALARM; any other code does nothing.
            switch (ringtoneTypeId) {
                case 1: // RINGTONE
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // NOTIFICATION
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // ALARM
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action ran synchronously, so nothing remains pending.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list file if it is no older than the given age.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist. onCreate and onRestart pass 24 * 3600000 = 86,400,000 ms (24 hours), or 0.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds)
    {
        Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.action.LOAD",
                null, this, Radio97560_PlaylistManager.class);

        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97560_playlist.json");
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Publishes fetched details for an item and opens dialog 2. It may be called from a task
     * callback, so it clears the task references at once and does all view work in a runnable
     * posted to uiHandler. With song title "Song" the dialog title becomes the item title, two
     * line separators, then "Song"; with no info only the item title is used.
     */
    void showTrackInfo(@NonNull final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the "getting track info" dialog
                    removeDialog(3);

                    String shoutcastText = "";

                    // TrackInfo2.empty() is compared by reference, so only that shared instance
                    // counts as no info; the status text is built only from real info.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                (audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle())
                                : audioItem.title;

                        // The status text is an online or offline line (status non-zero means
                        // online), then lines for current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each after a line separator.
                        StringBuilder shoutcastTextBuilder = new StringBuilder(Radio97560.this.getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline));

                        shoutcastTextBuilder.append(lineSeparator).append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners));
                        shoutcastTextBuilder.append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners));
                        shoutcastTextBuilder.append(lineSeparator).append(getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners));
                        shoutcastTextBuilder.append(lineSeparator).append(getString(R.string.metadata_bitrate,
                                trackInfo.bitrate));

                        shoutcastText = shoutcastTextBuilder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so their sections hide, leaving the
                    // title, the status text and the item's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Initialize
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list (which may be the same
     * object) and to preferences. commit writes synchronously, so the next getStoredPlaylistMode
     * reads the new value. A null or empty message shows no toast.
     */
    private void setPlaylistMode(@NonNull Playlist.ShuffleMode newMode, String toastMessage)
    {
        // Save it in the playlist(s)
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
        }

        // Save it permanently
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service through setRepeatMode, to this screen's list and to
     * preferences, mirroring setPlaylistMode except that the service's playlist object is not
     * touched directly.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode newMode, String toastMessage)
    {
        // Save it in the service
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        // Save it in the playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Save it permanently
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share okListener, so its which argument distinguishes them; cancelListener
     * covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. The flag is forced false when the service holds another
     * playlist, so playback started elsewhere shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires a bound cache service to resolve the path; an unbound service, a null name or an
     * empty name gives false without touching the file system.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one; for example, with lastBadHtml
     * still null every non-null uri is new.
     */
    private boolean isNewBadHtml(String trackId)
    {
        return trackId != null && !trackId.equals(lastBadHtml);
    }

    /**
     * Used on platform versions where writing system settings needs a grant. OK opens the system
     * settings screen for this package with request code 50, and onActivityResult then continues
     * with requestRingtonePermission if the grant was given. Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneTypeId, final int position)
    {
        pendingPermissionRequest = ringtoneTypeId;
        pendingPermissionType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings action expects a "package:" uri that names the
                                // application.
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded list to the service without losing its place. If the service holds an
     * older copy of the same playlist, its current track is found in the new list and selected
     * there. If it holds a different playlist, the method returns without handing anything over.
     * With no service list, the new list is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // Callers assign the new list to playlist before calling, so an equal service list
                // needs no index transfer and goes straight to copying the state.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry over the current track of the service
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item at it is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. For example, a stale index 4 whose
                    // item moved to 7 yields 7, and a miss leaves -1, so no index is set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the new list so the adapter shows the
                // right status.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time texts. The value -1 means the
     * text color is taken from the toolbar_theme attribute's theme, keeping the current color if
     * that attribute resolves to 0. onCreate passes -1, and onToolbarSwatchReady passes the
     * swatch's title color.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1) {
            // Get theme buttons and text based on theme
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            textColor = color;
        }

        // The accent starts as the text color and is replaced by the theme's accent when
        // toolbar_theme resolves.
        textColorAccent = textColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            textColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the track at a position after checks made in this order:
     * external storage mounted, a playlist, a valid item, not a live stream, and telephony for the
     * ringtone type. Each failed check shows a toast and stops. ringtoneTypeId is a
     * RingtoneManager type constant, and the service's result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneTypeId)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    // Stop any possibility of doing this for a "live" stream
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneTypeId);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Stop the ringtone from being set on devices without telephony
                    if (!hasTelephony() && ringtoneTypeId == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneTypeId);

                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneTypeId)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily because it lives in the inflated controls, and ignores the
     * call if the layout has none.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Selects a track and asks the service to play it. The index is set on the playlist, but the
     * item check goes through the adapter, so an index the adapter does not know plays nothing.
     * Without a service, only the playlist index changes. When not yet bound, it binds with the
     * same intent and onServiceConnected refreshes the UI.
     */
    private void playTrack(int listIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        // recyclerView is assigned in onCreate before any path that reaches here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(listIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                // Make sure the audio service's playlist is this playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // The service reads the track to start from this extra rather than from the
                // playlist's current index.
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", listIndex);

                // Start the audio service playing
                startService(intent);

                // Drop the cached title view so that it is looked up again
                trackTitleView = null;

                // Bind the audio service (updateProgressUi called after connecting)
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the UI
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * Stores the text even when there is no view yet, so onSaveInstanceState and the later title
     * checks see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expects a RingtoneManager type constant, not the 1 to 3 request codes. TYPE_ALARM maps to
     * alarm_sound, while any value outside the three types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneTypeId)
    {
        int resId;

        switch (ringtoneTypeId) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneTypeId)));
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Forces a fresh build of the list from resources. It prepares an empty list carrying the
     * stored shuffle mode, repeat OFF and this class as owner, places it in the manager's static
     * slot first, and then sends EXPAND with the array resource ids, the file name and the
     * save-after flag. The manager answers with PLAYLIST_EXPANDED or ERROR, and both paths hide
     * the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97560_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        // Initialize a PlaylistExpander object
        playlistExpander.path = "Radio97560/radio_playlist_468639_504518_97560";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getStoredPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        // Hand the playlist to the playlist manager
        Radio97560_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        // Set the resource IDs for the new playlist
        expanderIntent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97560_track_files);
        expanderIntent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97560_track_titles);
        expanderIntent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97560_track_descriptions);
        expanderIntent.putExtra(
                "com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97560_track_types);

        // Set the filename for saving (if successful)
        expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97560_playlist.json");

        // We will be saving after expanding
        expanderIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Send the intent to expand the playlist
        startService(expanderIntent);

        // Show the refresh progress indicator
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the adapter, creating the adapter on first use, then restores
     * the saved scroll position and consumes pending auto-play. A track starts only when the
     * service is stopped or paused on another list. When the service is not yet connected,
     * autoPlayOnStart is left set for onServiceConnected.
     */
    private void setupAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // - Create (or update) the Adapter

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97560));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play selected track if necessary
            if (autoPlayTrackIndex >= 0) {
                boolean inCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean otherIsPaused = !inCurrent && audioService.isPaused();

                if (isStopped || otherIsPaused) {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is cleared even if nothing started, so a later list refresh cannot
                // start it again.
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean inCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean otherIsPaused = !inCurrent && audioService.isPaused();

                if (isStopped || otherIsPaused) {
                    playTrack(0);
                }
            }

            // Reached only with both a playlist and a service, so both auto-play requests are
            // settled once playback has been possible.
            autoPlayOnStart = false;
        }
    }

    /**
     * A private preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the stored name, then this screen's list, then the service's mode, then
     * SEQUENTIAL. For example, nothing stored and no list or service gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getStoredPlaylistMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString(PLAYLIST_MODE_KEY, null) : null;
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Get (or restore) the playlist mode
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Falls back to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString(REPEAT_MODE_KEY, null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    @Override
    protected @NonNull String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio97560_activity_title);
    }

    @Override
    protected @NonNull String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The possible parent screens are listed in an array resource.
     */
    @Override
    public @NonNull String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedListener.isReachable(Radio97560.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Uses the activity's own preferences file; with no saved "listIndex" it scrolls to position
     * 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION). It also
     * saves the playlist's state name and current index under "playerState" and "currentTrack".
     * onPause and the refresh action call it.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            // Save the current list index, so that we can reset the scroll position to the same point later
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Also save the current player state and track
                    if (playlist != null) {
                        // The state name is written with name(), so playbackState must be non-null
                        // here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not audio is actually playing;
     * most UI updates use it to ignore playback belonging to another screen.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, the spinner is shown and the deferred flag cleared; otherwise the
     * flag asks onCreateOptionsMenu to show it once the item exists.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a spinner requested before the menu existed is not
     * shown later.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressRunning = false;
    }

    /**
     * Refreshes the title, time and buttons only when the service holds this playlist. The title
     * is fetched only when no title view is cached, and playTrack drops the cached view to force
     * that. Removing progressRunnable before posting keeps a single once-per-second update loop.
     */
    private void updateProgressUi()
    {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                // If we are playing, post a runnable to keep the time display current
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Reset the time
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the current list in the manager's static slot before sending SAVE, so the manager
     * finds it; the PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylist()
    {
        // Start the playlist manager service to save the playlist
        Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.action.SAVE",
                null, this, Radio97560_PlaylistManager.class);

        // Set the filename to save to
        serviceIntent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97560_playlist.json");

        // Hand the playlist to the playlist manager
        Radio97560_PlaylistManager.setLoadedPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Request code 50 returns from the system write-settings screen. With the grant given and a
     * request pending, the storage step runs next; without the grant the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands this list to the service and starts it at the
     * list's current index. Pause and stop only send the service's actions. Previous and next go
     * to the service when it holds this list, and otherwise move this list's own index and redraw
     * the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int vid = view.getId();

            if (vid == R.id.play) {
                // Start the audio service playing
                if (audioService != null) {
                    // Make sure the audio service's playlist is this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Starts from the list's current index, or 0 when there is no list.
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Shuffle toggles against the stored mode, so SEQUENTIAL becomes SHUFFLE and any
                // other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode currentPlaylistMode = getStoredPlaylistMode();

                if (currentPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Repeat cycles from the list's own mode, OFF to ONE_TRACK to ALL_TRACKS to OFF;
                // with no list it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Start playing
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action in its group id and the list position in its item id, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. The ringtone entry also requires telephony, and nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Get the AudioItem for the track
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add item for showing track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reverses the encoding from onCreateItemContextMenu: the group picks the action and the item
     * id is the list position. Item id -1 and unknown groups go to the superclass. The
     * set-as-sound groups first check whether settings can be written, then go through the
     * permission steps. Handled cases return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int groupId = menuItem.getGroupId();

            if (groupId != 6) {
                // startOffset works as a flag: it is set to 0 when a track's progress is reset,
                // which triggers a row refresh.
                Intent shareIntent = null;
                int startOffset = -1;

                switch (groupId) {
                    case 1: // Set as ringtone
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;

                    case 2: // Set as notification sound
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }

                        break;

                    case 3: // Set as alarm sound
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }

                        break;

                    case 4: // Share
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem items = playlist.getItem(itemId);

                                if (items != null) {
                                    String text = buildTrackText(items);

                                    // When the item yields no text, the share falls back to the
                                    // station name from accentColor.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                StationNames.getName(this, accentColor));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);

                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }

                        break;

                    // Play the selected track
                    case 14:
                    case 15: {
                        playTrack(itemId);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                    // Pause the selected track, if it is the current one
                    case 16: {
                        if (audioService != null && playlist != null) {
                            // Make sure this is the current track
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);

                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;

                    // Stop the selected track, if it is the current one
                    case 17: {
                        if (audioService != null && playlist != null) {
                            // Make sure this is the current track
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);

                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;

                    // Reset the selected track
                    case 18: {
                        if (audioService != null && playlist != null) {
                            // Make sure this is the current track
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);

                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }

                                startOffset = 0;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

                                    startOffset = 0;
                                }
                            }

                            if (startOffset != -1) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;

                    // Downloads a track and plays it once cached. The play request is wrapped in a
                    // PendingIntent that carries the track index, the playlist id, the manager
                    // prefix, the title and a nested pending LOAD intent, so the service can load
                    // this list by itself. Each PendingIntent gets its own IdGenerator request
                    // code, so the platform does not treat it as matching an earlier one.
                    case 11: // Download and play when cached
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            // Only for downloadable items that are not live streams
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Get a unique id
                                int requestCode = IdGenerator.next();

                                final Playlist serviceListState = playlist;
                                // audioPath holds the item's title, which is passed as the TITLE
                                // extra when non-empty.
                                final String audioPath = audioItem.title;

                                // Start the audio service as soon as the audio is cached
                                Intent playIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);

                                if (serviceListState != null) {
                                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID",
                                            serviceListState.id);
                                }

                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio97560_PlaylistManager.getActionPrefix());

                                if (audioPath != null && !audioPath.isEmpty()) {
                                    playIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE",
                                            audioPath);
                                }

                                // Lets the service load the intended playlist
                                Intent loadIntent = Radio97560_PlaylistManager.createLoadIntent(this,
                                        "Radio97560_playlist.json");
                                playIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                PendingIntent autoPlayOnCacheIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                                // Download item to cache
                                if (autoPlayOnCacheIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent with the same auto-play pending intent
                                    // starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(audioItem.uri, false, true,
                                                autoPlayOnCacheIntent);
                                    } else {
                                        Intent autoPlayIntent = new Intent(
                                                "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                                audioItem.uri);
                                        autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                                true);
                                        autoPlayIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT",
                                                autoPlayOnCacheIntent);

                                        startService(autoPlayIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;

                    // Plain download without auto-play, through the bound service or a DOWNLOAD
                    // intent.
                    case 12: // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            // Only for downloadable items that are not live streams
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent streamIntent = new Intent(
                                            "com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    streamIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                            audioItem.uri);
                                    streamIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY",
                                            false);

                                    startService(streamIntent);
                                } else {
                                    audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                        }

                        break;

                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    case 13: // Cancel download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }

                        break;

                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when it is not bound.
                    case 19: // Delete from offline storage
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent streamIntent = new Intent(
                                            "com.galravik.unitedkingdomradio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    streamIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI",
                                            audioItem.uri);

                                    startService(streamIntent);
                                } else {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }

                        break;

                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else {
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Must be set before showDialog(3), because onPrepareDialog for that
                        // dialog reads it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen: inflates the controls into the stub, wires the buttons, creates the
     * list, restores saved fields, and then either starts loading through the playlist manager or
     * builds the list from resources. Receivers are registered only in onStart, so a load result
     * broadcast relies on arriving after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97560_activity_title);

        // Replace the ViewStub with the appropriate controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // Initialize the RecyclerView and LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean stationChanged = false;

        // Restore the saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch interrupted by recreation marks stationChanged, which makes the load below
            // use max age 0.
            if (pendingTrackInfoItem != null) {
                stationChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh progress
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore needRefreshAction
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlistIsExpandable
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Get index of track to autoplay
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // Check whether we were started from the notification (if we are, don't autoplay)
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay on start, unless restoring state or started from the notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is busy, no new load is started; the busy operation's broadcast
        // delivers the list.
        if (!Radio97560_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio97560_track_types, R.array.Radio97560_track_files);

            // If it is expandable, load the saved playlist (if it is too old, it gets expanded)
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no track-info state passes 86,400,000 ms (24 hours);
                // with stationChanged or showingTrackInfo it passes 0.
                startPlaylistLoad(!(stationChanged || showingTrackInfo) ? 24 * 3600000 : 0);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays and bound at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                // Initialize a PlaylistExpander object
                playlistExpander.path = "Radio97560/radio_playlist_468639_504518_97560";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Radio97560_track_files, R.array.Radio97560_track_titles,
                        R.array.Radio97560_track_descriptions, R.array.Radio97560_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getStoredPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // Set up the RecyclerView's adapter
                setupAdapter();
            }
        } else {
            // The playlist manager is busy; only work out the refresh action when not restoring state
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio97560_track_types, R.array.Radio97560_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Show the refresh progress indicator
            if (Radio97560_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume controls should change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation is recorded here.
            lastDisplayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take colors from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress, whose cancel stops the fetch.
     * Dialog 2 is the track-info alert built around a freshly inflated trackInfoView. Both are
     * managed dialogs, so onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId) {
            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only clears and removes the dialog while a task is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }

            break;

            case 2: { // Track info
                // Create the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build an alert dialog to display it
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu. Share is forced into the action bar or removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier through
     * progressRunning is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Whether it is visible depends on shareMenuVisible
        if (shareMenuVisible) {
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

        // Refresh
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and the blink timer so neither touches the screen after destruction.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        if (blinkRunner != null) {
            blinkRunner.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Handled items return true without calling the superclass. The
     * shuffle items change the mode but leave isHandled false, so they also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            // Saves the scroll position first, then rebuilds the list from resources regardless of
            // the saved file's age.
            case R.id.refresh: {
                // Bypass the saved playlist and expand the playlist
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
            }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.share:
                Intent shareIntent = null;
                String text = "";
                String trackTitle = null;
                AudioItem currentItem = null;

                // Share text comes from the service's now-playing text plus a shareable uri,
                // otherwise from this list's current item, otherwise from the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // Get current item
                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }

                // If there is no text, use the station name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                isHandled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);

                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                isHandled = true;
                break;

            default:
                break;
        }

        if (isHandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the list position each time the screen leaves the foreground.
        super.onPause();

        // Save the list position
        saveListIndex();

        retainedForConfigChange = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the title and shows or
     * hides the artist, album, year, status and description sections depending on whether their
     * text is empty. For dialog 3 it starts the background fetch for pendingTrackInfoItem,
     * choosing a stream, asset or file task.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the message views
                TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (field != null) {
                    String text;

                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    field.setText(text);
                }

                boolean haveDataForField;
                TextView textView;
                View heading;
                View line;

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                haveDataForField = trackInfoArtist != null && trackInfoArtist.length() > 0;

                if (haveDataForField) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                haveDataForField = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                if (haveDataForField) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                haveDataForField = trackInfoYear != null && trackInfoYear.length() > 0;

                if (haveDataForField) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                haveDataForField = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                if (haveDataForField) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                haveDataForField = trackInfoDescription != null && trackInfoDescription.length() > 0;

                if (haveDataForField) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // After the view is laid out, restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier would clamp to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // Live streams are queried as status pages, unless the uri is the last one that
                // failed.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        // Must save if the updating thread gets interrupted
                        pendingTrackInfoItem = audioItem;

                        StreamInfoTask.ResolveListener callback = new StreamInfoTask.ResolveListener()
                        {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // A failing uri (codes -1 and -3) is not queried again; the error
                                // toast replaces the progress dialog.
                                if (code == StreamInfoTask.ERROR_REQUEST || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) lastBadHtml = url;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                new Radio97560ToastTask(Radio97560.this).run();
                            }
                        };

                        // It's a stream URI
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Don't bother fetching more info for this stream
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    // The tags (title, artist, album, year) fill the dialog.
                    TrackInfoCallback callback = new Radio97560TrackInfoCallback(this, audioItem);

                    // Use asset if required
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String pathName = audioItem.uri;
                            String playlistDir = playlist != null ? playlist.folder : null;
                            boolean hasPlaylistDir = playlistDir != null && !"".equals(playlistDir);

                            if (hasPlaylistDir) {
                                // For example, folder "audio" and uri "a.mp3" give the asset path
                                // "audio/a.mp3".
                                pathName = playlistDir + "/" + pathName;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                // The progress dialog is removed through a post, so removal runs
                                // after this preparation returns.
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Normal file spec
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type code from requestRingtonePermission, and a grant runs
     * setAsRingtone with the matching RingtoneManager type. The pending fields are cleared
     * afterwards in every case, including denial and codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For an expandable list, refreshes ads and reacts to the manager's stored status: EXPANDED
     * rebuilds from resources, while SAVED loads the file with a 24-hour limit, which turns into a
     * rebuild through PLAYLIST_NOT_LOADED if the file is older. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If a playlist is expandable, check to see if it is time to expand
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97560_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try and load the playlist; if it is expired, we will get a NOT_LOADED
                // which will tell us to expand the playlist
                startPlaylistLoad(24 * 3600000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change; onPause clears it again.
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate exactly. The scroll offset is read from the live
     * dialog view before saving, so a recreated dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // Save the scroll position in case we are asked to display info again
                trackInfoScrollY = scrollView.getScrollY();

                // Save the state
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh progress
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Save station text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind already exists or is pending,
     * then registers the audio, ringtone and playlist-manager receivers, each only when not
     * already registered. The final updateProgressUi does nothing until the service is connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            // Bind the audio service (on connected, we call updateProgressUi)
            serviceBindPending = true;

            Intent bindIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");

            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Register the SetRingtoneService broadcast receiver
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register the PlaylistManager broadcast receiver
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistManagerFilter.addAction(
                    "com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateProgressUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, stops the time loop,
     * drops cached views and hides the spinner. Dropping trackTitleView makes the next
     * updateProgressUi fetch the title again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist before exiting
        if (playlistIsExpandable) {
            if (!Radio97560_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel existing CacheSyncTask
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Unregister broadcast receivers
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

        // Stop the time display updates; onStart starts them again
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Invalidate the cached views
        trackTitleView = null;
        seekBar = null;

        // Hide refresh progress
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the panel background unchanged; the title text color is applied
     * to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        if (rgb != -1) {
            // Color the background of the media controls panel to match the toolbar
            toolbarColor = rgb;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);

            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    /**
     * Does nothing and does not call the superclass version.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Set the content view
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the current playlist on a background thread and returns
     * whether any entry changed, so onPostExecute can redraw the rows. The activity field must be
     * set before execute, because doInBackground dereferences it. With a service present it also
     * mirrors the service's state onto the selected track and requests downloads for queued items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /*package*/ Radio97560 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Track status of network connection
                boolean connectedToWiFi = NetworkState.isCachingAllowed();
                boolean connectedToNetwork = NetworkState.isDownloadAllowed();

                // Is the audio service available?
                if (activity.audioService != null) {
                    // Is the service playing this playlist?
                    boolean isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used so no row
                    // counts as the selected track.
                    AudioItem filteredItem = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    dataChanged = false;

                    // Synchronize with the cache data
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            boolean isSelectedTrack = audioItem.isSameTrack(filteredItem);

                            // We only care if we have seen this item
                            if (activity.audioCacheService.isItemAvailable(audioPath)) {
                                CacheItem handle = activity.audioCacheService.getItem(audioPath);

                                // A completed entry whose file is missing, or whose cache use is
                                // not allowed, is marked not completed.
                                if (handle.completed) {
                                    // Permanent entry whose file is gone
                                    if (!(connectedToWiFi && activity.cachedFileExists(handle.fileName))) {
                                        activity.audioCacheService.setItemCompleted(audioPath, false);

                                        // Data changed
                                        dataChanged = true;
                                    }
                                } else if (handle.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For temp items, check for existence
                                    if (connectedToWiFi && activity.cachedFileExists(handle.fileName)) {
                                        activity.audioCacheService.setItemCompleted(audioPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioPath, CacheItem.CacheState.NONE);
                                    }

                                    // Data changed
                                    dataChanged = true;
                                }

                                // Read from the handle fetched at the start of this item.
                                CacheItem.CacheState newState = handle.state;

                                // If we were QUEUED, and we can connect, request the download
                                if (connectedToNetwork && newState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentTrack || !isSelectedTrack)) {
                                    // Marked as playing, but it is not the selected track of the service
                                    activity.audioCacheService.setItemState(audioPath, CacheItem.CacheState.STOPPED);

                                    // Data changed
                                    dataChanged = true;
                                }
                            }

                            // Mirror the service state for the selected track
                            if (isCurrentTrack && isSelectedTrack) {
                                CacheItem.CacheState currentState;

                                // The selected track mirrors the service: STREAMING or PLAYING
                                // while playing, PAUSED while paused. Any other service state
                                // leaves the entry alone.
                                if (activity.audioService.isPlaying()) {
                                    currentState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    currentState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(audioPath, currentState);

                                // Data changed
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the completed and downloaded checks run; playing
                    // states are left unchanged.
                    int count = activity.playlist.size();

                    dataChanged = false;

                    // Synchronize with the cache data
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String audioPath = audioItem.uri;

                            // We only care if we have seen this item
                            if (activity.audioCacheService.isItemAvailable(audioPath)) {
                                CacheItem handle = activity.audioCacheService.getItem(audioPath);

                                if (handle.completed) {
                                    if (connectedToWiFi && activity.cachedFileExists(handle.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemCompleted(audioPath, false);
                                } else {
                                    if (handle.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (connectedToWiFi && activity.cachedFileExists(handle.fileName)) {
                                        activity.audioCacheService.setItemCompleted(audioPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Data changed
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged)
        {
            // A cancelled task does not touch the adapter.
            if (!isCancelled()) {
                // Update the adapter
                if (dataChanged) {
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
     * Mirrors the service's broadcasts in the controls. Every broadcast is ignored while the
     * service holds another playlist. State changes drive buttons, blinking, time and title, and
     * then redraw the rows; position changes update the time; now-playing text and errors replace
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react when the service is playing this playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset the progress seek bar and time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    case Stopped:
                        // Reset the progress seek bar and time
                        if (seekBar == null) {
                            // The seek bar is looked up only here, so it stays null until a
                            // Stopped state is received.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        // Show the play button
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it is already "No Track"
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setTrackTitle("");
                        break;

                    case Playing:
                        // Update the progress seek bar and time
                        updateProgressUi();

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Paused makes the elapsed time blink until another state stops the
                        // blinking.
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }

                        break;

                    default:
                        break;
                }

                // Update the adapter's status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");

                // While the service is stopped, incoming text blanks the title unless the title is
                // null or no_track; for example, stopped with title "Song" shows "". Empty or
                // missing text shows no_track.
                if (title != null && title.length() != 0) {
                    // If the service is stopped, clear the title unless it shows "No Track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    // If we have no title text, show "No Track"
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this screen's list with
     * the stored repeat and shuffle modes applied, is handed to the service and is bound to the
     * adapter. A list not loaded triggers a rebuild, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced. It is true when the service has no list or
                // holds the same playlist as the old one, and false without a service.
                boolean samePlaylist = audioService != null ?
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

                // Every loaded list starts with the stored repeat mode and the stored shuffle
                // mode, whatever the saved file held.
                Playlist.RepeatMode repeatModeTemp = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleModeTemp = getStoredPlaylistMode();

                // Fetch playlist from static data in manager
                Playlist newPlaylist = Radio97560_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // Replace our playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeTemp;
                    playlist.shuffleMode = shuffleModeTemp;

                    // Hand the new playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    setupAdapter();

                    // Save the playlist with the new underlying data
                    savePlaylist();

                    // When the service was on this playlist or had none, it gets the new list even
                    // if syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the progress display
                    updateProgressUi();

                    // If we are playing, and we are paused, we want to blink the progress indicator
                    if (audioService != null
                            && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Reapplies blinking if the service is paused on this list after the swap.
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null ?
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

                Playlist.RepeatMode repeatModeTemp = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleModeTemp = getStoredPlaylistMode();

                // Fetch playlist from static data in manager
                Playlist newPlaylist = Radio97560_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // Replace our playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeTemp;
                    playlist.shuffleMode = shuffleModeTemp;

                    // Hand the new playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    setupAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh progress indicator
                hideRefreshAction();
            } else if ("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.galravik.unitedkingdomradio.Radio97560.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");

                if (errorMessage != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING has an effect,
                    // hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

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

    /**
     * Registered in onStart for the SetRingtoneService results; neither action changes anything
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Nothing is done for these broadcasts
            if ("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
