package com.galravik.unitedkingdomradio;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so every user action on the list or the controls arrives in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Radio97563 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve twice: as the permission request codes that onRequestPermissionsResult
     * switches on, and as the keys handleSetSoundRequest maps to a RingtoneManager sound type.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Kept apart from 1 to 3 so the write-settings screen's result in onActivityResult can never
     * be taken for a storage permission answer.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File for PLAYLIST_MODE and REPEAT_MODE, read and written through getPrefs; the list position
     * keys below go to the activity's own getPreferences file instead.
     */
    private static final String SHARED_PREF_NAME = "com.galravik.unitedkingdomradio.AudioActivity";
    /**
     * These three keys are written by saveListState into the activity's getPreferences file;
     * restoreListScroll reads listIndex back from that same file.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * -1 means no station name index is chosen yet. onCreate fills it from
     * StationNames.getDefaultId, and share text falls back to that name.
     */
    int appNameIndex = -1;

    private static boolean isEnabled = true;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker adHelper = new ParentChecker();

    /**
     * Holds the sound request code across permission dialogs and the write-settings screen; -1
     * means nothing pending, and each refusal, cancel or finished request resets it together with
     * pendingItemIndex.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist row the pending sound request refers to; onRequestPermissionsResult and
     * onActivityResult use it after the user answers.
     */
    private int pendingItemIndex = -1;

    // Playback state
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListScroll and saveListState to restore and record the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Playlist state
    private boolean retainingConfig;
    /**
     * True when the playlist manager can expand the track resources; then the playlist is loaded
     * from and saved to JSON, the refresh action is shown, onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh start not opened from a notification; the first of
     * onServiceConnected and refreshPlaylistAdapter that has both a playlist and the service
     * decides whether to play track 0, then clears it.
     */
    private boolean autoPlayPending;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until binding completes, so
     * nearly every use checks it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection; while it is null, the cache actions in
     * onContextItemSelected fall back to start intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Looked up only in the Stopped branch of the state broadcast and dropped in onStop; while it
     * is null, progressUpdater and position broadcasts update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Cached by setTrackTitle; setting it to null (playTrackAt, onStop) makes the next
     * updatePlaybackUi rewrite the title from the service, because that method writes the title
     * only when this is null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; while it is null,
     * startRefreshProgress records the request in progressStartPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * The playlist shown in the adapter; it is replaced by the service's matching playlist on
     * connect and by each playlist the manager loads or expands.
     */
    private Playlist playlist;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the last one rather
     * than queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Last real swatch colour from onToolbarSwatchReady, used as the background of the controls
     * bar.
     */
    private int toolbarColor;

    // Layout state
    private int currentColor = 0xDFFFFFFF;
    /**
     * Computed in applyToolbarColor from the toolbar theme, with currentColor as the fallback when
     * the theme attribute is missing.
     */
    private int accentColor = 0xDFFFFFFF;

    // Service binding / unbinding and broadcasts
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called; it stays set after connecting, so onStop unbinds even
     * when the connection never completed, and onStart does not bind twice.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which keeps onStart from registering a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Options menu and context menu state
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the share context entry and its handler; showShareAction makes the toolbar
     * share item an always-visible action instead of removing it.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    // Blink the time display when paused
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, the main thread, so callbacks from the
     * background fetch tasks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Started when the service reports Paused for this playlist and stopped on Preparing, Playing,
     * Stopped and in onDestroy; the broadcast branches force the time view visible after stopping
     * it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position, shows it on the seek bar and as text, and reposts itself one
     * second later only while the service is playing, so the loop ends by itself on pause or stop.
     * A position of -1 shows as 0:00 and is also passed to the seek bar. It reposts on whichever
     * view it updated; updatePlaybackUi and onStop remove it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Track index taken from the AutoPlayTrack extra on a fresh start, otherwise -1; the first of
     * onServiceConnected and refreshPlaylistAdapter with both playlist and service consumes it and
     * resets it to -1. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Track information dialog state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity knows a
     * fetch was under way, and cleared on each completion, error and cancel path.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose last info lookup got an answer that was not a status page; onPrepareDialog
     * shows empty info for that URL without a new request. volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open: showTrackInfo sets it, the dialog's OK and cancel
     * clear it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and restored from saved state.
     */
    private boolean needRefreshAction;
    private CacheHandle pendingDialogTask;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with
     * R.string.no_track in the stopped and now-playing broadcast branches.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds share text as "title (album, artist, year)", skipping empty parts, plus the URI for
     * URL items. Example: title "Song", album "A", artist "", year "1999" gives "Song (A, 1999)".
     * An item with no title falls back to its URI alone, and a null item gives empty text. A
     * non-empty result is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended only in the titled branch and only for items with a
                // shareable URI, e.g. title "Song" with no album, artist or year and URI "u" gives
                // "Song u"; the untitled branch uses the raw URI with no shareability check.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // A non-empty result goes into R.string.listening_to as its format argument; an empty
        // result stays empty so callers can supply the station name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Set the ringtone, notification sound, or alarm sound

    private void handleSetSoundRequest(int requestCode, int itemIndex) {
        // Storing the request first lets the rationale dialog and onRequestPermissionsResult
        // recover which sound type and which row were meant.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // With storage permission already granted, the sound is set at once and the pending state
        // cleared; an unknown request code does nothing but still clears it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // When the system says a rationale should be shown, an OK/Cancel dialog explains the
            // need first; OK asks for the permission with pendingRequestCode so
            // onRequestPermissionsResult can pick the sound type, while Cancel or back clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio97563.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                         });

            } else {
                // No rationale needed: ask straight away; the answer arrives in
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(Radio97563.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its age limit: 86400000 ms (24 hours) from onCreate and onRestart, 0 when onCreate restores
     * a track-info dialog or fetch. The manager answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.action.LOAD", null, this, Radio97563_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97563_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from a fetch listener off the main thread, so it clears the task state at once
     * and posts the dialog work to the handler: remove progress dialog 3, build the title and
     * status text, store them in the trackInfo fields, then show dialog 2, whose onPrepareDialog
     * reads those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast;

                    // Null, or the very object TrackInfo2.empty() returns (compared by reference,
                    // as passed for a URL marked bad), shows only the item title with an empty
                    // status section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Show file information and metadata

                        String lineSeparator = System.getProperty("line.separator");

                        // A metadata song title goes below the item title after a blank line, e.g.
                        // "Station" then an empty line then "Artist - Song"; with no song title
                        // only the item title is shown.
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // The status line reads online for any non-zero status and offline
                        // for 0. The listener counts and bitrate follow, one per line.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        // Show file name
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills dialog 2 only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The order goes to both the shown playlist and the service's, which may be different objects,
     * and is saved as PLAYLIST_MODE so getPlaylistOrderMode and later loads and expansions pick it
     * up; commit writes synchronously. A null or empty message skips the toast.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = order;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistOrder, but the service gets the mode through setRepeatMode and
     * the value is stored as REPEAT_MODE, which getPlaylistRepeatMode reads when a playlist is
     * loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * False without a bound cache service or with a null or empty name; otherwise checks whether
     * the path the cache service maps the name to exists on disk.
     */
    private boolean cachedFileExists(String cachedFileName) {
        return audioCacheService != null && cachedFileName != null && cachedFileName.length() > 0
                && new File(audioCacheService.getItemPath(cachedFileName)).exists();
    }

    /**
     * True for any non-null string unequal to lastBadHtml: with lastBadHtml null, every non-null
     * input gives true, and a null input gives false.
     */
    private boolean isDifferentFromLastBad(String otherHtml) {
        return otherHtml != null && !otherHtml.equals(lastBadHtml);
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which; passing null listeners
     * gives a message that only dismisses, as the error paths use.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is visible only when the service is playing and playing this activity's playlist; in
     * every other case play is visible, so playback of another playlist leaves this screen showing
     * play. Buttons are looked up lazily in case onCreate found none.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Explains the need, and on OK opens the system screen that lets this package write settings;
     * its result returns in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the
     * pending request if writing is now allowed. Cancel or back drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hand a freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds this very playlist object the index stays as is;
        // otherwise the service must hold the same playlist by isSamePlaylist, or the method
        // returns without handing over the new list. A service with no playlist simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it points at the service's current
                    // item, e.g. index 4 holding that item makes the new list current at 4 if
                    // valid; otherwise the item is searched in the new list by indexOf, then by
                    // URI, and -1 or an invalid index leaves the new list's index unchanged.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new list before the list is
                // handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then only
     * its text changes.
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
     * A title colour of -1 means use the toolbar theme's text colour, and if the theme attribute
     * is missing, currentColor keeps its earlier value. accentColor is then derived from the same
     * theme with currentColor as fallback. onCreate passes -1; onToolbarSwatchReady passes the
     * swatch's control colour.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            currentColor = titleColor;
        }

        int theme;

        accentColor = currentColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), currentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(currentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(currentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, the device has telephony; the
     * first failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the sound type, and reports back by RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // If this is a live stream, don't set it, but display a message saying that's why.
                    // Otherwise set it.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Lazily finds the time view, so calls before it exists do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index current in the playlist even when nothing else happens, then, only if the
     * adapter has an item there and the service is connected, hands the service this playlist,
     * turns its auto-play off and starts its play action with the index. Dropping trackTitleView
     * lets updatePlaybackUi rewrite the title from the service, either now when bound or through
     * onServiceConnected after binding with the same intent.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the broadcast
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException; callers
     * in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Builds an empty playlist through the expander (path, automatic expansion, current shuffle
     * order, repeat off, owner class) and parks it as the manager's current playlist, then asks
     * the manager to expand it from the four track resource arrays and save it to the JSON file.
     * The refresh spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97563_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio97563/radio_playlist_468639_504518_97563";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistOrderMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio97563_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97563_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97563_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97563_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97563_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97563_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call with the activity as context and both listeners, and
     * later only swaps its playlist; then restores the saved scroll row. A missing recycler view
     * ends it before anything else.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97563));
        } else {
            // Refresh the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto-play if needed
        if (playlist != null && audioService != null) {
            // Pending auto-play is decided only when both playlist and service exist; otherwise
            // the flags wait for onServiceConnected. A specific track beats track 0, and playback
            // starts only if the service is stopped or paused on a different playlist, e.g. paused
            // on this same playlist keeps the pause.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistIsSame = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistIsSame = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrackAt(0);
                }
            } else {
                return; // Don't reset autoPlayPending
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the shown playlist's mode, then the service's, then
     * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    private Playlist.ShuffleMode getPlaylistOrderMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Without a stored REPEAT_MODE the mode is OFF.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        String storedMode = getPrefs().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saveListState recorded, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1), plus the playlist's playback state name
     * and current index; commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist by isSamePlaylist; the broadcast receiver, button updates and prev/next use it
     * to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    // Whether the app may write system settings (always true before Android 6)
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Return true if the device has telephony
    @TargetApi(Build.VERSION_CODES.FROYO)
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only an explicit
        // PHONE_TYPE_NONE, as on a device without a phone radio, gives false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Return true if external storage is mounted, indicating we can write ringtones, etc.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the refresh_progress layout in place of the refresh icon; without the menu item yet, it
     * only records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation does not
     * start the spinner.
     */
    private void stopRefreshProgress() {
        if ((refreshMenuItem != null)) {
            refreshMenuItem.setActionView(null);
        }
        progressStartPending = false;
    }


    /**
     * The binder is a ServiceBinder whose serviceRef yields the AudioService instance; bound with
     * BIND_AUTO_CREATE from onStart and playTrackAt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Resumes blinking when the service is paused on this playlist, since the Paused
            // broadcast may have arrived while no receiver was registered.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service receives this playlist; a service holding the same playlist
            // replaces the activity's and the adapter's copy, so both sides share one object. A
            // different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's playlist if it is the same playlist.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // If we were told on creation to auto-play, do so now.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist));
                // canAutoPlay is computed after any adoption above, so with the service paused on
                // this same playlist nothing is played; the auto-play flags are cleared here
                // either way.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag changes; onStop still unbinds because bindRequested stays set.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Switches the cache service to the shared audio_cache.dat and passes this station's own
        // cache file name to mergeAndDeleteCache.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97563_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Dropping pendingDialogTask on disconnect avoids keeping work tied to the lost cache
            // service.
            cacheServiceBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Does nothing unless the service plays this playlist. The title is rewritten only when
     * trackTitleView was dropped, so titles set by broadcasts are not overwritten on each call.
     * With a current track it shows the position (-1 as 0:00) and, while playing, restarts the
     * one-second updater after removing any queued copy so only one loop runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int initialTime = audioService.getPosition();
                setCurrentTimeText(initialTime != -1 ? TimeFormatter.format(initialTime) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is parked in the manager's
     * static slot first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.action.SAVE", null, this, Radio97563_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME", "Radio97563_playlist.json");
        Radio97563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative index, such as a row with no adapter position, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97563_activity_title);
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
        return adHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled: when writing is now allowed and both pending
        // values are set, handleSetSoundRequest continues with the storage permission step;
        // otherwise the request is dropped. Every result still goes to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleSetSoundRequest(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the service this playlist and starts it at the playlist's current index,
            // or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playPodcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playPodcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playPodcastIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                    startService(playPodcastIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseArticleIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseArticleIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopArticleIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopArticleIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the playlist's cursor moves and the list redraws, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent playbackIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(playbackIntent);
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
                if (isPlayingPlaylist()) {
                    Intent playbackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playbackIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored or current order, and
                // toasts the new state.
                if (getPlaylistOrderMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the row from the item id and the action from the group id; an id of -1 or an
        // unknown group falls through to super. Handled groups return true even when a guard let
        // nothing happen.
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                case 1:
                    // Sound entries need two permission steps: writing system settings first,
                    // through requestWriteSettingsPermission, then storage inside
                    // handleSetSoundRequest.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(REQUEST_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(REQUEST_SET_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;
                // Share text comes from buildNowPlayingText; when the item yields nothing, it
                // falls back to listening_to with the station name from StationNames.
                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, appNameIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Only stores the item and shows progress dialog 3; onPrepareDialog for dialog 3
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for downloadable, non-live items: builds an AudioService PLAY
                // intent with row, player type, playlist id, manager prefix, title and an
                // immutable PendingIntent that reloads the JSON playlist, wraps it in an immutable
                // PendingIntent under a fresh IdGenerator request code (distinct codes stop the
                // system treating them as one PendingIntent) and gives it to the cache service as
                // the auto-play intent.
                case 11: {

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();

                            // Pass in the playlist we want to play
                            Intent audioServiceIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemIndex);
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97563_PlaylistManager.getPrefix());
                            if (playlistItem.title != null && !playlistItem.title.isEmpty()) {
                                audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", playlistItem.title);
                            }
                            Intent playlistLoadIntent = Radio97563_PlaylistManager.createLoadIntent(this, "Radio97563_playlist.json");
                            audioServiceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(playlistItem.uri, false, true, pendingIntent);
                                } else {
                                    // Without a bound cache service the same download and
                                    // auto-play intent go through a DOWNLOAD start intent with
                                    // AUTOPLAY set to true.
                                    Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", playlistItem.uri);
                                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: same item checks as above, no auto-play intent, and AUTOPLAY
                // false in the fallback intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            Intent serviceIntent;
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(playlistItem.uri);
                            } else {
                                serviceIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", playlistItem.uri);
                                serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound service or a DELETE start intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", playlistItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only on the current row of the playlist the service is
                // playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                case 14:
                case 15:
                    // Same as clicking the item in the list
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 17:
                    if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                // Resets saved progress to 0; for the current row of the playing playlist the
                // service's playback is reset as well. Without a cache service a non-current row
                // changes nothing, and the list redraws only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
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
     * Inflates the controls, wires the buttons and list, restores track-info and status state,
     * decides auto-play, then obtains the playlist: through the manager for expandable tracks,
     * directly from resources otherwise, or not at all while the manager is already busy, since
     * its broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97563_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id set in their own layout instead of
            // taking the stub's.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Get control references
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
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = StationNames.getDefaultId(this);
        }

        // For UI restore
        boolean gettingTrackInfo = false;
        // gettingTrackInfo becomes true if dialog 2 was open or a fetch was pending, which later
        // sets the load's age limit to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation after rotation never
            // re-triggers playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Don't load the playlist while the manager is loading or expanding it
        if (!Radio97563_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97563_track_types, R.array.Radio97563_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    // Age limit 86400000 ms (24 hours) normally, 0 when a track-info dialog or
                    // fetch is being restored.
                    startLoadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                } else {
                    // Non-expandable tracks become a playlist built synchronously from the four
                    // resource arrays and shown at once, without the manager.
                    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                    playlistExpander.path = "Radio97563/radio_playlist_468639_504518_97563";
                    Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Radio97563_track_files, R.array.Radio97563_track_titles, R.array.Radio97563_track_descriptions, R.array.Radio97563_track_types);
                    resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    resourceExpander.shuffleMode = getPlaylistOrderMode();
                    resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                    resourceExpander.ownerClassName = getClass().getName();

                    playlist = resourceExpander.build();
                    refreshPlaylistAdapter();
                }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97563_track_types, R.array.Radio97563_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97563_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(Radio97563.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling dialog 3 cancels the fetch and removes the managed dialog, so
                        // the next showDialog(3) creates a fresh one; with no task running the
                        // dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch, drops the item and service references and stops the blink
     * timer. Unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so the row survives the new playlist
            // being shown.
            case R.id.refresh: {
                saveListState();

                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, appNameIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopArticleIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopArticleIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled
                ? handled :
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving on every pause gives restoreListScroll a fresh row to return to.
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after the pending layout pass,
                        // when the scroll view has content to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                            public void onResolved(TrackInfo2 trackInfo) {
                                // A successful answer clears the bad mark so later lookups go to
                                // the network again.
                                lastBadHtml = null;
                                showTrackInfo(item, trackInfo);
                            }

                            public void onError(String url, int code) {
                                // -1: the request failed (an I/O error); -3: the answer is not a
                                // status page (a bad response). No other code means no info.
                                if (code == StreamInfoTask.ERROR_REQUEST) {
                                    onIOError(url);
                                } else if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                    onBadResponse(url);
                                } else {
                                    onNoInfo();
                                }
                            }

                            public void onNoInfo() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            // After this, the next request for the same URL shows empty info
                            // without a network call, through the check in this method's caller.
                            public void onBadResponse(final String inputLine) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            if (isDifferentFromLastBad(inputLine)) {
                                                // The bad line (the stream's URL) is recorded only
                                                // when it differs from the one already stored.
                                                lastBadHtml = inputLine;
                                            }
                                        }
                                    });
                                }
                            }

                            // Clears the bad mark so the next attempt retries, and reports the URL
                            // in a dismiss-only message.
                            public void onIOError(final String url) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            lastBadHtml = null;
                                            showConfirmDialog(getString(R.string.io_error_occurred, url), null, null);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // No tags (the file could not be read) is the lookup's I/O error.
                            if (trackInfo == null) {
                                onError(item);
                                return;
                            }
                            // The tags are shown by the station's own tag callback.
                            new TrackInfoLoadedCallback(Radio97563.this, item).onTrackInfo(trackInfo);
                        }

                        // Clears the fetch state and, on the main thread, replaces the spinner
                        // with an error naming the item's URI.
                        public void onError(final AudioItem audioItem) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        showConfirmDialog(getString(R.string.io_error_occurred, audioItem.uri), null, null);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist's folder when one is set,
                            // e.g. folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showConfirmDialog(getString(R.string.error_could_not_check_for_asset_file, item.uri), null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            showConfirmDialog(getString(R.string.error_no_track_info_available), null, null);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only, on return from stopped, the manager's stored status
        // decides: EXPANDED expands again, SAVED reloads with a 24-hour age limit, any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97563_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is already requested, so repeated starts
        // never bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intFil = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            intFil.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intFil.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            intFil.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            intFil.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            intFil.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intFil);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intFil = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            intFil.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            intFil.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, intFil);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intFil = new IntentFilter("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intFil.addAction("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intFil.addAction("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intFil.addAction("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intFil.addAction("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.ERROR");
            intFil.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, intFil);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist that the manager has not yet saved. Then it stops the cache
     * sync task, unbinds and unregisters everything. Cached view references are dropped so the
     * next start looks them up again, and the one-second updater is removed until the next start
     * restarts it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist when leaving unless it is already saved.
            if (!Radio97563_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        trackTitleView = null;

        seekBar = null;

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        // Update control buttons and text with theme
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Turns service broadcasts into UI updates, but only while the service plays this activity's
     * playlist. Each state change also redraws the list so rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while this playlist isn't the one being played.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                String providedState = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                int playerModeIndex = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(providedState);
                switch (state) {
                    // Preparing shows the new title and resets seek bar and time; Playing
                    // refreshes through updatePlaybackUi, which restarts the one-second updater;
                    // Paused starts blinking; Stopped zeroes the display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            // Restore visibility
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            } else if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped and the title is not no_track is replaced by an empty title.
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a missing one leaves it unchanged.
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the manager's answers: a loaded or expanded playlist replaces the shown one,
     * NOT_LOADED starts expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the one shown until now.
                final boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
                Playlist loadedPlaylist = Radio97563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist always starts with the stored repeat mode and the current
                    // shuffle mode, whatever was stored in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Saves at once, so the file holds the loaded playlist with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Resumes blinking when the service is paused on the new playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that no save follows, because the expansion
                // request already asked the manager to save; the spinner stops afterwards.
                final boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
                Playlist loadedPlaylist = Radio97563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.unitedkingdomradio.Radio97563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringPlaylistStatus = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (stringPlaylistStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringPlaylistStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Background pass over the playlist that reconciles the cache service's per-item records with
     * files on disk and, when the service exists, with the player's state. It reads everything
     * through its activity field, checks for cancellation between items, and returns whether any
     * record changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97563 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The values of isCachingAllowed and isDownloadAllowed are read once, before the
                // loop, and used for every item.
                boolean wifiAvailable = NetworkState.isCachingAllowed();
                boolean cellularDataAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean updateUi;
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem listItem = activity.playlist.getItem(itemIndex);
                        if (listItem != null) {
                            String fileName = listItem.uri;
                            boolean isCurrentListItem = listItem.isSameTrack(currentItem);

                            // Make sure the cached flag matches whether the cached file exists
                            updateUi = false;
                            // A completed item whose file is absent, or with isCachingAllowed
                            // false, is marked incomplete; a DOWNLOADED but incomplete item
                            // becomes completed when its file exists and caching is allowed,
                            // otherwise its state returns to NONE.
                            if (activity.audioCacheService.isItemAvailable(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.completed) {
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        // File removed for some reason; corrupted or somebody deleted it
                                        activity.audioCacheService.setItemCompleted(fileName, false);
                                        updateUi = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                            // File removed for some reason; corrupted or somebody deleted it
                                            activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                        } else {
                                            // File added
                                            activity.audioCacheService.setItemCompleted(fileName, true);
                                        }
                                        updateUi = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items get a download request while isDownloadAllowed is
                                // true, but only downloadable, non-live ones.
                                if (cellularDataAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable()) {
                                        if (!listItem.type.isLiveStream()) {
                                            activity.audioCacheService.requestDownload(listItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for a row that is
                                    // not the one being played is set to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentListItem) {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // The row being played takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves the record as it is.
                            if (isPlayingPlaylist && isCurrentListItem) {
                                //  We're playing through it
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    // Player state
                                    activity.audioCacheService.setItemState(fileName, cacheState);
                                    updateUi = true;
                                }
                            }

                            if (updateUi) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; queued downloads and player
                    // states are left alone.
                    boolean updateUi;
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem listItem = activity.playlist.getItem(itemIndex);
                        if (listItem != null) {
                            String fileName = listItem.uri;

                            // Make sure the cached flag matches whether the cached file exists
                            updateUi = false;
                            if (activity.audioCacheService.isItemAvailable(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.completed) {
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        // File removed for some reason; corrupted or somebody deleted it
                                        activity.audioCacheService.setItemCompleted(fileName, false);
                                        updateUi = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                            // File removed for some reason; corrupted or somebody deleted it
                                            activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                        } else {
                                            // File added
                                            activity.audioCacheService.setItemCompleted(fileName, true);
                                        }
                                        updateUi = true;
                                    }
                                }
                            }

                            if (updateUi) {
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the pass was not cancelled and reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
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
