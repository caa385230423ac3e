/*
 * Drives a radio playlist screen: it shows the tracks in a list, controls an AudioService it binds
 * to, and keeps both sides' playlist, repeat and shuffle state in step. The playlist is built from
 * resource arrays, or, when it is expandable, loaded and expanded by the playlist manager service,
 * whose results come back as local broadcasts. Playback state, position and now-playing text also
 * arrive as local broadcasts and drive the title, time, seek bar, play/pause buttons and the
 * blinking time. Row context menus start ringtone setting (after write-settings and storage
 * permission steps), sharing, cache actions and a track info dialog filled by background lookup
 * tasks. Auto-play runs once, from whichever of service connection or playlist refresh first has
 * both a service and a playlist.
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
 * Acts as click listener for the player buttons and as the adapter's row click and row context
 * menu listener, so all user actions on the screen come back to methods of this class.
 */
public class Radio97595 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //===============//
    // Constants     //
    //===============//

    private static final String STATE_LIST_INDEX = "listIndex"; //$NON-NLS-1$
    /**
     * Keys in the activity's private preferences; saveListState writes all three, and
     * restoreListIndex reads back only the list index.
     */
    private static final String STATE_PLAYER_STATE = "playerState"; //$NON-NLS-1$
    private static final String STATE_CURRENT_TRACK = "currentTrack"; //$NON-NLS-1$

    /**
     * Request codes for runtime permission requests; they also serve as pendingPermissionType
     * values, so onRequestPermissionsResult and setAudioWithPermission can tell which sound type a
     * grant belongs to.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Context menu group ids: onCreateItemContextMenu adds entries under these groups with the row
     * position as the item id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_GROUP = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
     * starts a lookup when prepared, and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    //===============//
    // Static Fields //
    //===============//

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //===============//
    // Fields        //
    //===============//

    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheHandle cacheServiceBinder;

    /**
     * The activity's own playlist; onServiceConnected may swap it for the service's instance of
     * the same list, and the playlist manager receiver replaces it on load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View references are looked up lazily with findViewById; trackTitleView and seekBar are
     * cleared in onStop, and a null trackTitleView also tells updatePlaybackUi to rewrite the
     * title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private MenuItem refreshMenuItem;

    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so a null
     * receiver means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tracks the cache service connection; cacheConnection sets it on connect and clears it on
     * disconnect.
     */
    private boolean cacheBound;

    /**
     * Station id used for the fallback share text; onCreate fills it from StationNames when it is
     * still -1.
     */
    int statusCode = -1;
    /**
     * Last text passed to setTrackTitle, kept even without a view so it can be saved in the
     * instance state and compared with the no-track string.
     */
    private String statusText;

    /**
     * refreshNeeded keeps the refresh menu item, refreshProgress records a spinner request made
     * before that item exists, and playlistExpandable chooses between manager-loaded and
     * resource-built playlists; all three survive recreation through the instance state.
     */
    private boolean refreshNeeded;
    private boolean refreshProgress;
    private boolean playlistExpandable;

    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no pending sound action; the type and row are kept across the permission dialogs,
     * the system settings screen and the permission callback, and every exit path resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the previous one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    // Themes
    private int toolbarColor;
    /**
     * Initial colors only; applyToolbarColor overwrites them, and onCreate calls it with -1 to
     * take them from the theme.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBinding is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind twice; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Settings
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned as an
     * action with its icon.
     */
    private boolean shareMenuVisible = true;

    // Blinker handlers and receivers
    private final Handler handler = new Handler();
    /**
     * Flipped by the blinker runnable on each tick, so the time view alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    // Automatic play stuff
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack (a row, or -1) and autoPlayPending (play the first row) are consumed once by
     * onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist and a
     * service; both reset them afterwards.
     */
    private boolean autoPlayPending;

    // State
    private int lastRotation = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configurationRetained;

    /**
     * Snapshot shown by the track info dialog: showTrackInfo fills it, onPrepareDialog copies it
     * into the views, and onSaveInstanceState and onCreate carry it across recreation.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null from the context menu choice until the lookup
     * finishes, fails or is cancelled, and saved as a parcelable so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * lastFailedUrl is volatile so a write from a lookup listener is seen by later reads on other
     * threads; it is compared by isDifferentFromLastFailed and saved in the instance state.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastFailedUrl;

    //===============//
    // Service Connections //
    //===============//

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the playback service binding completes: it stores the service, refreshes the
        // UI, merges playlists and then handles any pending auto-play.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // Get the audio playback service and update the UI
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updatePlaybackUi, whose checks depend on audioService being present.
            serviceBound = true;
            // Done first so the title, time and buttons reflect the service before any playlist
            // exchange.
            updatePlaybackUi();

            // If we are currently paused on the playlist, start the blinker animation
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();

                // A service without a list, or with an empty one, takes this activity's list
                // directly.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist != null) {
                    // For the same list, the activity adopts the service's instance so both share
                    // one current index and playback state, and the adapter is pointed at that
                    // instance.
                    if (playlist.isSamePlaylist(serviceList)) {// We probably rotated, don't repeat work
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // By precedence the test is stopped || (paused && different list). Example:
                // autoPlayTrack 3 with the service paused on this same list gives false, so
                // nothing plays and the paused track is kept.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not a track started, so auto-play is tried only once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Same rule as above, but the first row is played.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service connects it to this activity's cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // Get the audio cache service and merge the old cache into it
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made active first, then the older per-screen cache file is
            // merged into it and deleted.
            audioCacheService.setActiveCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio97595_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheServiceBinder = null;
        }
    };

    //===============//
    // Private Methods //
    //===============//

    private String formatTrackTitle(AudioItem item) {
        // Builds the share text for an item. With a title, any of artist, album and year that are
        // non-empty are added in that order inside parentheses, and a shareable uri is appended
        // after a space; without a title, the bare uri is used. A non-empty result is wrapped in
        // the listening_to string, and a null item or one with no title and no uri gives "".
        String result = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
                // 1999)"; with only an album "LP" it gives "Song (LP)".
                result = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // Appended only when the item reports a shareable uri, so a title-only item gives
                // just the title part.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the uri stands alone, and nothing is appended to it.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
        return result.length() > 0 ? getString(com.galravik.unitedkingdomradio.R.string.listening_to, result) : "";
    }

    /**
     * Second step of setting a sound: it makes sure external storage write permission is held,
     * asking for it (with an explanation dialog when the platform says one is due) and otherwise
     * setting the sound at once. A grant that arrives later is handled by
     * onRequestPermissionsResult, which reads the pending fields stored here.
     */
    private void setAudioWithPermission(final int permissionType, final int trackIndex) {
        // Stored first because the dialog listeners and the permission callback run later and read
        // these fields instead of the arguments.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why permission is needed
                showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the pending type as request code, so the
                        // callback can map the grant back to a ringtone, notification or alarm
                        // sound.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission to write to external storage needed
                                ActivityCompat.requestPermissions(Radio97595.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Cancel or any other button drops the pending action.
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending changes
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also drops the pending action.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clear pending changes
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Permission to write to external storage needed
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Should be OK to set the ringtone
            switch (permissionType) {
                // Permission is already held: each request type maps to its RingtoneManager type,
                // and any other value sets nothing, though the pending fields are still cleared.
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending changes
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * latter starts an expansion. maxAgeMillisecs is passed as an extra: onCreate and onRestart
     * pass 86400000 (one day), and onCreate passes 0 when a track info dialog was showing or being
     * fetched.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.action.LOAD",
                null, this, Radio97595_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97595_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Final step of a track info lookup, called with the lookup result or an empty value. It drops
     * the task and pending item at once, then posts the dialog work to the handler so the progress
     * dialog is swapped for the info dialog on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Stop using the task
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Show the dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removed, not just dismissed, so the next showDialog builds a fresh progress
                    // dialog and runs onPrepareDialog's lookup again.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String description;
                    // info is compared by reference with what TrackInfo2.empty() returns; in that
                    // case, or for null, only the item title is shown and the status section is
                    // empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle();
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Online or offline comes from status being non-zero, followed by
                        // current/unique, peak and max listeners and the bitrate, one per line.
                        description = (info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides their rows and
                    // shows the status text and the item's own description.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores an older scroll position.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, then persists
     * its enum name under PLAYLIST_MODE, where getShuffleMode reads it back first. A null or empty
     * toast text shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        final SharedPreferences preferences;
        final SharedPreferences.Editor editor;

        // Set mode in UI
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Set mode in service
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save mode
        preferences = getAudioPreferences();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * activity's playlist field is set, and the enum name is saved under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        final SharedPreferences preferences;
        final SharedPreferences.Editor editor;

        // Set mode in service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set mode in UI
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save mode
        preferences = getAudioPreferences();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by the which argument;
     * back or outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this activity's playlist. Example: the service playing another playlist passes playing as
     * true, yet the play button shows here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean state = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the path
     * is resolved through the cache service and checked on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri gives false,
     * and while lastFailedUrl is null any non-null uri gives true.
     */
    private boolean isDifferentFromLastFailed(String uri) {
        boolean result = false;

        if (uri != null && !uri.equals(lastFailedUrl)) {
            result = true;
        }

        return (result);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track the service
     * is on. When the service holds no list, the new one is handed over without index work. When
     * the service's list differs from the activity's playlist field (the callers in this file have
     * already set it to newPlaylist) and is not the same playlist, the method returns and the
     * service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the current item is looked up in the new list by item and
                    // then by uri, and with no current item the index becomes -1. Example: index 2
                    // no longer matches, the item is found at 5, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that cannot be found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the UI shows the right state
                // as soon as the list is swapped in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings: after
     * confirmation, the system write-settings screen for this package opens with request code 50,
     * and onActivityResult resumes the pending action. Cancelling either the dialog or a button
     * choice other than OK clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionType = requestType;
        this.pendingTrackIndex = trackIndex;

        // Display dialog
        showConfirmDialog(getString(com.galravik.unitedkingdomradio.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.galravik.unitedkingdomradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending changes
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear pending changes
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no current-time view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Tints the player buttons and texts. An argument of -1 takes the text color from the toolbar
     * theme (keeping the previous value if the theme attribute is not set), and any other value is
     * used as is; the text color is then derived from the theme's accent color.
     */
    private void applyToolbarColor(final int toolbarColor) {
        int toolbarTheme;

        // Get theme colors
        if (toolbarColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarThemeColor = toolbarColor;
        }
        toolbarTextColor = toolbarThemeColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarThemeColor);
        }

        // Change toolbar button and text colors
        final ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarThemeColor);
        }
        final TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarThemeColor);
        }
        final ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates in order, showing a long toast and stopping at the first failure: external storage
     * mounted, a playlist present, a valid row, not a live stream, and telephony present when the
     * type is a ringtone. Only then does it start SetRingtoneService with the item, the playlist
     * folder and the ringtone type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        Intent intent;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones are not set on devices without telephony
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.galravik.unitedkingdomradio.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text is still saved in the
     * instance state and compared by the receivers.
     */
    private void setTrackTitle(String text) {
        // Save UI text
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays a row: the playlist's current index is moved, the item is taken from the adapter
     * (nothing more happens if there is none), and then, only with a service, the service gets the
     * playlist and a play intent with the track index. startService keeps the service running
     * beyond this binding; when not yet bound, the same intent is used to bind.
     */
    private void playTrack(int track) {
        final AudioItem item;

        // Select the track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(track) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Set up parameters
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the audio service
            final Intent i = new Intent(audioService.getPlayAction(), null, Radio97595.this,
                    audioService.getClass());
            i.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", track);
            startService(i);

            // If the service is already bound, then update the UI
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        boolean result = true;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.galravik.unitedkingdomradio.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.galravik.unitedkingdomradio.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.galravik.unitedkingdomradio.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Starts an expansion of the resource-defined playlist in the playlist manager service, asking
     * it to save the result to the playlist file afterwards. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, whose handler hides the spinner shown at the end of this
     * method.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97595_PlaylistManager.class);

        // Radio expandable playlist
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio97595/radio_playlist_468639_504518_97595";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // The new playlist is placed in the manager's static slot before the intent is sent; the
        // receiver reads the finished list back from the same slot with getCurrentPlaylist.
        Radio97595_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97595_track_files);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97595_track_titles);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97595_track_descriptions);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97595_track_types);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97595_playlist.json");
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Show the progress indicator
        showRefreshItem();
    }

    /**
     * Points the list at the current playlist (creating the adapter the first time), restores the
     * saved scroll position and then runs any pending auto-play. It returns early before the
     * recycler view exists.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Check if adapter exists, create it if not
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio97595));
        } else {
            // Adapter already exists, just update its playlist
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the old list index
        restoreListIndex();

        // Start auto-play if requested
        if (playlist != null && audioService != null) {
            boolean sameList;
            // Same auto-play rule as onServiceConnected: stopped, or paused on a different list.
            // Both flags are cleared after the attempt, so whichever of the two paths runs first
            // consumes the request.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * One preferences file holds the saved shuffle and repeat modes for this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.unitedkingdomradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. A saved string must be a ShuffleMode constant name, because valueOf throws on
     * anything else.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        final SharedPreferences preferences = getAudioPreferences();
        final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Unlike getShuffleMode, only the saved value is consulted; with none saved, OFF is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getAudioPreferences();
        final String savedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads from the activity's own private preferences, with 0 as the default, so a first launch
     * starts at the top of the list.
     */
    private void restoreListIndex() {
        int scrollIndex;
        final SharedPreferences preferences;

        preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            scrollIndex = preferences.getInt(STATE_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is saved instead. The player state and
            // current index are saved along with the scroll position.
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, scrollIndex);
                    if (playlist != null) {
                        // name() needs a non-null playbackState on the playlist.
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs both the blinker and the view; the time is forced visible so stopping mid-blink never
     * leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gate for most UI updates: false while the service is unbound or no playlist is loaded, and
     * otherwise true only when isSamePlaylist matches the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Yes, it's the same list
                result = true;
            }
        }

        return result;
    }

    /**
     * Below API 23 (M) writing settings is treated as allowed; from M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Resets the seek bar and time for a stopped player, looking up the seek bar if it is not
     * cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, the request is recorded in refreshProgress, and
     * onCreateOptionsMenu calls this again once the refresh item exists.
     */
    private void showRefreshItem() {
        // Show the refreshing icon
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Also clears refreshProgress so a later menu creation does not restart the spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgress = false;
    }

    /**
     * Starts the blink timer, which toggles the time view until stopBlinking runs.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Refreshes title, time and buttons from the service, doing nothing unless the service is on
     * this playlist. The title is written only when trackTitleView is null, and a position of -1
     * shows "0:00". While playing, the progress runnable is scheduled one second ahead.
     */
    void updatePlaybackUi() {
        int position;

        // Only update when the service is playing this playlist
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any pending tick is removed first, so repeated calls keep a single
                        // once-a-second update chain.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to write the activity's playlist to the playlist file, handing the
     * list over through the manager's static slot.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.action.SAVE",
                null, this, Radio97595_PlaylistManager.class);
        intent.putExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.FILENAME",
                "Radio97595_playlist.json");
        Radio97595_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    //===============//
    // Adapter Listeners //
    //===============//

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String eventName = getAnalyticsEventName();
        final String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry carries the row position as its item id and an
     * action group as its group id. Track info appears only for a non-null item, the ringtone
     * entry also needs telephony, and the other sound and share entries follow their settings
     * flags. Invalid positions get an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, Menu.NONE,
                        com.galravik.unitedkingdomradio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.galravik.unitedkingdomradio.R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE_GROUP, position, Menu.NONE, com.galravik.unitedkingdomradio.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_GROUP, position, Menu.NONE, com.galravik.unitedkingdomradio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM_GROUP, position, Menu.NONE, com.galravik.unitedkingdomradio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, Menu.NONE, com.galravik.unitedkingdomradio.R.string.audio_context_menu_share);
            }
        }
    }

    //===============//
    // Overridden methods from AndromoActivity
    //===============//

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title from resources, reported as the screen name for analytics.
        return getString(com.galravik.unitedkingdomradio.R.string.Radio97595_activity_title);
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
        // Class names of parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is not
     * consulted; the permission is checked again instead. If it is now granted and a sound action
     * is pending, setAudioWithPermission continues to the storage permission step; otherwise the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Passed from write settings dialog
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since the settings dialog's cancel paths
                // reset them to -1.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Clear pending changes
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches toolbar button clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        Intent intent;
        int id;
        Playlist.RepeatMode repeatMode;

        if (view == null) {
            return;
        }
        id = view.getId();

        if (id == R.id.play) {
            // Play hands the playlist to the service and starts the current index (0 without a
            // playlist); without a bound service nothing happens.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, Radio97595.this, audioService.getClass());
                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Radio97595.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Radio97595.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, it moves tracks itself; otherwise only the
            // playlist's selection moves back and the list redraws, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, Radio97595.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio97595.this, com.galravik.unitedkingdomradio.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Radio97595.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio97595.this, com.galravik.unitedkingdomradio.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads getShuffleMode, so the saved preference decides the current state
            // before the playlist's own field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggle will make shuffle ON
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Toggle will make shuffle OFF
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The next mode follows the playlist's current one
            repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's current mode (OFF without a playlist), and each step shows its toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles context menu choices: the item id is the row position and the group id selects the
     * action. NO_POSITION and unknown groups go to super, and every handled group returns true
     * even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int groupId;
        int itemId;
        AudioItem audioItem;
        Intent intent = null;
        String toastText;
        String analyticsEventName;
        String analyticsActivityName;
        PendingIntent autoPlayIntent;

        itemId = item.getItemId();
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions first need permission to write system settings: with it, the flow goes
            // straight to the storage permission step; without it, the user is first sent to the
            // settings screen.
            case SET_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;
            case SET_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;
            case SET_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_ALARM_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                    }
                }
                break;
            // Shares the formatted track text; when formatTrackTitle yields nothing, the station
            // name from statusCode is used instead.
            case SHARE_GROUP:
                if (shareAllowed) {
                    toastText = null;
                    intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String title = formatTrackTitle(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, statusCode));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            toastText = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastText = getString(R.string.error_no_playlist);
                    }
                    if (toastText != null) {
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // actual lookup for pendingTrackInfoItem.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // Cache and play: a PLAY intent for this row is wrapped in a PendingIntent so the
            // cache service can start playback once the download finishes. It carries the playlist
            // id, the manager prefix, the title and a PendingIntent that reloads the playlist
            // file. Live streams and items that are not downloadable are skipped.
            case 11: // Cache and play
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist2 = this.playlist;
                                final String trackTitle = audioItem.title;
                                intent = new Intent("com.galravik.unitedkingdomradio.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
                                if (playlist2 != null) {
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_ID", playlist2.id);
                                }
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio97595_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.TITLE", trackTitle);
                                }

                                final Intent loadIntent = Radio97595_PlaylistManager.newLoadIntent(this, "Radio97595_playlist.json");
                                intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so a later request does not match and replace an earlier one.
                                autoPlayIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same extras goes to the cache
                                    // service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName = getAnalyticsEventName();
                                    analyticsActivityName = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Cache without playing: the download is requested from the bound service, or through
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12: // Cache but don't play
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galravik.unitedkingdomradio.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
            case 13: // Cache expedite
                // Acts only with a bound cache service and cancels the item's download.
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
            case 15:
                playTrack(itemId);

                analyticsEventName = getAnalyticsEventName();
                analyticsActivityName = getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this list and the chosen row is its
            // current track.
            case 16: // Pause
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // On the current track of this list, playback restarts and the saved progress becomes
            // 0; on any other row, only the saved progress is cleared, which needs a bound cache
            // service. The list redraws when anything changed.
            case 18: // Rewind to the start
                if (audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19: // Remove cache
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.galravik.unitedkingdomradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.unitedkingdomradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return (true);

    }

    /**
     * Sets up the screen in order: toolbar title, player controls, list, restored state, auto-play
     * request from the intent, the playlist (loaded, expanded or built from resources), volume
     * stream, banner, rotation and colors. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ViewStub musicControls;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Manually set the toolbar title
        setToolbarTitle(R.string.Radio97595_activity_title);

        // Configure controls
        musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With NO_ID as inflated id, the inflated controls keep the id from their own layout;
            // if inflation gives nothing, the stub is hidden.
            musicControls.setLayoutResource(com.galravik.unitedkingdomradio.R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // Configure the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept across calls: only a value of -1 is replaced by the default station id.
        if (statusCode == -1) {
            statusCode = StationNames.getDefaultId(this);
        }

        // Restore old data
        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when the info dialog was showing or a lookup was still pending
        // before recreation.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = trackInfoShowing;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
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
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for autoplay from intent
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play settings apply only to a fresh start, never to a recreated activity.
            // Example: a fresh launch with no extras gives autoPlayTrack -1 and autoPlayPending
            // true, so the first row plays once the service and playlist are ready, if the service
            // is stopped.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification never triggers the first-track auto-play.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Get the playlist if we don't already have it
        if (!Radio97595_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager: the refresh item is needed, and the
            // saved file is loaded with a one-day maximum age, or 0 when a track info dialog was
            // involved.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97595_track_types, R.array.Radio97595_track_files);
            if (playlistExpandable) { // Expandable
                refreshNeeded = true;
                loadPlaylist(!this.trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L);
            } else { // Local
                // A local playlist is built straight from the resource arrays with the saved
                // shuffle mode and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio97595/radio_playlist_468639_504518_97595";
                final Playlist.PlaylistExpander localExpander = playlistExpander
                        .addTracks(this, R.array.Radio97595_track_files,
                                R.array.Radio97595_track_titles, R.array.Radio97595_track_descriptions,
                                R.array.Radio97595_track_types);
                localExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                localExpander.shuffleMode = getShuffleMode();
                localExpander.repeatMode = Playlist.RepeatMode.OFF;
                localExpander.ownerClassName = getClass().getName();
                playlist = localExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Get refreshNeeded started
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreated activity keeps the values
                // restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97595_track_types,
                        R.array.Radio97595_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner is shown again for an expansion that is still running.
            if (Radio97595_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Ensure we listen to the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fix ad size and position and start reloading
        AdManager.loadBanner(this, ((LinearLayout) findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout)));

        // Get rotation
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Kept as lastRotation; without a display it stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default the color
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * before every show, which is where contents and lookups are handled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(com.galravik.unitedkingdomradio.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel clears the flag, so it
                                // is not saved and restored as showing.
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
            case TRACK_INFO_PROGRESS_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.galravik.unitedkingdomradio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog;
                // with no task, cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu; the share item is pinned or removed, and the refresh item is kept
     * only when refreshNeeded, replaying any spinner request made before the menu existed. The
     * final call passes the inflater and menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        MenuItem menuItem;

        // Configure icons
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Expandable playlist item
        if (refreshNeeded) {
            // Kept so showRefreshItem and hideRefreshItem can swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Get the refreshing icon started
            if (refreshProgress) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Done; return
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Fix ad size and position and start reloading
        AdManager
                .loadBanner(this, ((LinearLayout) findViewById(com.galravik.unitedkingdomradio.R.id.contentAdLayout)));
    }

    /**
     * Stops a running lookup and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        // Stop the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Let go of service
        audioService = null;

        // Now released
        super.onDestroy();
    }

    /**
     * Handles options items; result true means handled here, and false falls through to super. The
     * shuffle items apply their mode but still return false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        Intent intent;
        int id;
        String toast;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        id = item.getItemId();

        if (id == R.id.goto_current_track) {
            // There is no current track to go to
            Toast.makeText(this, com.galravik.unitedkingdomradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt by the expansion.
            saveListState();
            // Expand the playlist again
            expandPlaylist();
            final String eventName = getAnalyticsEventName();
            final String activityName = getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // Share text: the service's now-playing text (unless it equals the no-track string)
            // plus the current item's shareable uri; without a current service track, the
            // playlist's selected item is formatted instead; with nothing found, the station name
            // is used. Example: now-playing "Tune" and a shareable uri give listening_to("Tune")
            // followed by a space and the uri.
            toast = "";
            intent = null;

            if (audioService != null && audioService.hasCurrentTrack()) {
                // Get the current track description from the service
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                        getString(com.galravik.unitedkingdomradio.R.string.no_track))) {
                    toast = getString(R.string.listening_to, trackTitle);
                }

                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (toast.length() > 0) {
                        toast += " ";
                    }
                    toast += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem;

                    audioItem = playlist.getCurrentItem();
                    toast = formatTrackTitle(audioItem);
                }
            }

            // Default value
            if (toast.length() == 0) {
                toast = getString(R.string.listening_to, StationNames.getName(this,
                        statusCode));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, toast);

            startActivity(intent);

        } else if (id == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one, they fall through to super.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                result = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            result = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Radio97595.this,
                        audioService.getClass());
                startService(intent);
            }
        } else {
            result = false;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list state is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configurationRetained = false;
    }

    /**
     * For the info dialog, copies the stored fields into its views, hiding each optional section
     * (artist, album, year, status text, description) whose value is empty. For the progress
     * dialog, starts the lookup for pendingTrackInfoItem: live streams use StreamInfoTask, assets
     * AssetInfoTask and other items FileInfoTask, and every result path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View view;
        TextView textView;
        String text;
        View heading;
        View line;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the flag is set and the view exists.
            if (trackInfoShowing && trackInfoView != null) {

                // Title
                view = trackInfoView.findViewById(com.galravik.unitedkingdomradio.R.id.title_text);
                if (view != null) {
                    textView = ((TextView) view);
                    if (textView != null) {
                        text = trackInfoTitle;
                        // A null or empty title shows the no-title string.
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                }

                // Each section has a heading, a divider and a text view that are shown or hidden
                // together.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        textView = ((TextView) view);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        textView = ((TextView) view);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        textView = ((TextView) view);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        textView = ((TextView) view);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        textView = ((TextView) view);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the dialog has laid out its text.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Get the track title and album information
                if (item.type.isLiveStream()) {
                    boolean getTrackInfo = false;

                    // A uri that failed last time is not queried again; the dialog opens with
                    // empty info instead.
                    if (isDifferentFromLastFailed(item.uri)) {
                        getTrackInfo = true;
                    }

                    if (getTrackInfo) {
                        this.pendingTrackInfoItem = item;
                        final StreamInfoTask.ResolveListener listener = new StreamInfoTask.ResolveListener() {
                            @Override
                            public final void onResolved(final TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(final String url, final int code) {
                                // Only not-a-status-page and request errors record the url, so
                                // other errors allow a retry next time.
                                if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_REQUEST)
                                    lastFailedUrl = url;
                                // The lookup ends here: the progress dialog gives way to the error
                                // toast.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                new UnableToGetInfoToast(Radio97595.this).run();
                            }
                        };
                        final String url = item.uri;
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{url});
                    } else {
                        // Just show dialog with empty track info
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Assets and files report through a TrackInfoReceiver bound to this activity
                    // and the item.
                    this.pendingTrackInfoItem = item;
                    final TrackInfoCallback listener = new TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            if (playlist != null && playlist.folder != null
                                    && !"".equals(playlist.folder)) {
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "Radio97595" and uri "a.mp3" give "Radio97595/a.mp3".
                                url = playlist.folder + "/" + url;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog opens with empty info.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Show the track info that is known without the file
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final String url = item.uri;
                        final FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{url});
                    }
                }
            } else {
                // Nothing to get the info for
                if (handler != null) {
                    // With no pending item, the dialog removal is posted rather than done while
                    // the dialog is being prepared.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        result = super.onPrepareOptionsMenu(menu);

        return (result);
    }

    /**
     * A grant for one of the three sound types sets that sound for the pending row; a denial or an
     * empty result array does nothing. Other codes go to super. The pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending changes
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are brought up to date on restart: an EXPANDED status starts a new
     * expansion, and a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus state = Radio97595_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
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

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate restores; the scroll position is read live from the info
     * dialog's scroll view while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service (unless already bound or binding) with a START action, registers
     * the local receivers for service, ringtone and playlist manager broadcasts, and refreshes the
     * UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.galravik.unitedkingdomradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.unitedkingdomradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.unitedkingdomradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the playback service and unregisters every receiver. Cached views are
     * dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio97595_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // updatePlaybackUi in onStart posts the progress again while playing, and
        // onServiceConnected starts the blinking again for a paused service.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the control color goes to
     * applyToolbarColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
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

    //===============//
    // Listeners     //
    //===============//

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both actions are filtered in onStart, and neither changes the screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Neither result is reported to the user
            if (!"com.galravik.unitedkingdomradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.unitedkingdomradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist, a missing file starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action;
            boolean syncService = true;

            action = intent.getAction();
            if ("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // By precedence: no service, or a service holding a different non-null list, means
                // the service is not handed this list directly.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                // The saved repeat and shuffle modes are applied to the loaded list, so the file's
                // own modes do not override the user's choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Radio97595_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is built by expansion instead.
            if ("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as a load, without the save (the expansion request already asks for one),
            // and the spinner is hidden even when no list came back.
            if ("com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanded = Radio97595_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
                return;
            }
            if (!"com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.unitedkingdomradio.Radio97595.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.galravik.unitedkingdomradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, because valueOf
                    // throws on any other string.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the UI, and ignores them all while the service
     * is playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only react to the service while it plays this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.STATE");
                intent.getIntExtra("com.galravik.unitedkingdomradio.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws on
                // null or any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, the service's title and a zeroed time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title, unless it already shows the
                    // no-track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi also restarts the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so their state reflects the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position becomes 0; the same value feeds the seek bar and the
                // formatted time.
                final int position = intent.getIntExtra("com.galravik.unitedkingdomradio.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.galravik.unitedkingdomradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while stopped with a title showing, the
                // new text is replaced by "" so the title clears.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.galravik.unitedkingdomradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.unitedkingdomradio.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.galravik.unitedkingdomradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache states of all playlist rows with the files on disk and the service's
     * playback state. doInBackground runs on a worker thread and can be cancelled between rows;
     * onPostExecute runs on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(final Void... arg0) {
            // Bring the cache states of the playlist tracks up to date
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                final boolean canRead = NetworkState.isCachingAllowed();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item is used only when it is on this playlist.
                    final AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (audioCacheService.isItemAvailable(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A completed item whose file is missing, or which may not be read
                                // now, is marked incomplete; a downloaded but not completed item
                                // becomes completed if its file is present and NONE otherwise.
                                if (cacheItem.completed) {
                                    if (!(canRead && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canRead && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the CacheItem fetched before the updates
                                // above.
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued items are requested when downloading is allowed, skipping
                                // live streams and items that are not downloadable.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves it unchanged.
                            if (sameList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file completion checks run.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.isItemAvailable(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    if (canRead && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The list redraws only after an uncancelled run that changed something.
            if (!isCancelled() && result && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //===============//
    // Runnables     //
    //===============//

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time according to blinkVisible and then flips it.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-a-second progress update: it reads the service position into the seek bar and time
     * text, with -1 shown as "0:00", and reschedules itself only while the service is playing.
     * Ticks go through the seek bar's queue when it exists, and through the time view's otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;

            // Update the progress and the current time
            if (audioService != null) {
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
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }

        }
    };
}
